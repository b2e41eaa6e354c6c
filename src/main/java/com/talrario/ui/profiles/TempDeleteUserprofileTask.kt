/*
 * Marks one profile as temporarily deleted in the repository on a background thread; this is later
 * undone or made permanent.
 */
package com.talrario.ui.profiles

import android.os.AsyncTask
import com.talrario.data.DataRepository
import com.talrario.data.entity.Userprofile

class TempDeleteUserprofileTask(private val mRepo: DataRepository, private val mUser: Userprofile) : AsyncTask<Void, Void, Void>() {

    override fun doInBackground(vararg param: Void?): Void? {
        try {
            mRepo.deleteUserprofileTemporary(mUser)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

}
