/*
 * Saves either one profile or a list of profiles through the repository on a background thread,
 * printing any exception instead of passing it on.
 */
package com.talrario.ui.profiles

import android.os.AsyncTask
import com.talrario.data.DataRepository
import com.talrario.data.entity.Userprofile

class SaveUserprofileTask : AsyncTask<Void, Void, Void> {

    private lateinit var mRepo: DataRepository
    private var mUsers: List<Userprofile>? = null
    private var mUser: Userprofile? = null

    constructor(repo: DataRepository, userprofiles: List<Userprofile>?) {
        mUsers = userprofiles
        mRepo = repo
    }

    constructor(repo: DataRepository, userprofile: Userprofile?) {
        mUser = userprofile
        mRepo = repo
    }

    override fun doInBackground(vararg param: Void?): Void? {
        try {
            // Each constructor sets only one of the two fields; the single profile is used when it
            // is present, otherwise the list.
            if (mUser != null) {
                mRepo.saveUserprofile(mUser!!)
            } else {
                mRepo.saveUserprofiles(mUsers!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

}
