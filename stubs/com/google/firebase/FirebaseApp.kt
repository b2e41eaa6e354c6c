// Stand-in for com.google.firebase.FirebaseApp (Firebase is not served here): holds the application
// context that FirebaseInitProvider hands over when the app starts, as the real one does.
package com.google.firebase

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class FirebaseApp private constructor(val applicationContext: Context) {

    internal val remoteConfig by lazy { FirebaseRemoteConfig(applicationContext) }

    companion object {
        private var instance: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp =
            FirebaseApp(context.applicationContext).also { instance = it }

        @JvmStatic
        fun getInstance(): FirebaseApp = instance ?: throw IllegalStateException(
            "Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.")
    }
}
