// Stand-in for Firebase Analytics (firebase-analytics is not served here): events go to the log
// only; nothing leaves the machine.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.v("FA", "Logging event: $name, ${params?.keySet()?.associateWith { params.get(it) }}")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
