/*
 * Permanently deletes one profile through the repository on a background thread, printing any
 * exception instead of passing it on.
 */
package com.talrario.ui.profiles

import android.os.AsyncTask
import com.talrario.data.DataRepository
import com.talrario.data.entity.Userprofile

class DeleteUserprofileTask(private val mRepo: DataRepository, private val mUser: Userprofile) : AsyncTask<Void, Void, Void>() {

    override fun doInBackground(vararg param: Void?): Void? {
        try {
            mRepo.deleteUserprofile(mUser)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

}
