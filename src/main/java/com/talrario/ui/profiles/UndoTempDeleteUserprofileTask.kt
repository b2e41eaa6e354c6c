/*
 * Restores a temporarily deleted user profile through the repository on a background thread,
 * printing any exception's stack trace instead of passing it on.
 */
package com.talrario.ui.profiles

import android.os.AsyncTask

import com.talrario.data.DataRepository
import com.talrario.data.entity.Userprofile

class UndoTempDeleteUserprofileTask(
    private val mRepo: DataRepository,
    private val mUser: Userprofile
) : AsyncTask<Void?, Void?, Void?>() {
    override fun doInBackground(vararg param: Void?): Void? {
        try {
            mRepo.undoDeleteUserprofile(mUser)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }
}
