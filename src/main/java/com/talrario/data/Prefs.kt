/*
 * Keeps app settings in one private SharedPreferences file and reads Firebase Remote Config, all
 * through a single shared instance. Callers get it from getInstance, which builds it once under a
 * lock. Building it opens the preferences file and tries to set up Remote Config, leaving that
 * unset if setup throws. Each property reads its key with a fixed default and writes with an edit
 * block, so the file holds the state rather than fields. Fetched remote values replace the XML
 * defaults only after fetchFirebaseRemoteConfig has fetched and activated them.
 */
package com.talrario.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.talrario.R
import java.util.Locale

class Prefs private constructor(private val context: Context){

    /**
     * The context is whichever one the first getInstance call passed, and it is kept for the life
     * of the singleton.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_APP_FILE, Context.MODE_PRIVATE)
    /**
     * Stays null if the init block throws, and then fetchFirebaseRemoteConfig and currentVersion
     * throw a NullPointerException on their !! dereference.
     */
    private var remoteConfig: FirebaseRemoteConfig? = null

    /**
     * The same listener object must later be passed to unregisterListener, because removal matches
     * by instance.
     */
    fun registerListener(prefListener: SharedPreferences.OnSharedPreferenceChangeListener){
        prefs.registerOnSharedPreferenceChangeListener(prefListener)
    }

    fun unregisterListener(prefListener: SharedPreferences.OnSharedPreferenceChangeListener){
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * Returns at once, because fetch runs asynchronously. The explicit 86400-second expiration
     * serves cached values for a day. Activation happens only on success, so a failed fetch leaves
     * the values in use unchanged.
     */
    fun fetchFirebaseRemoteConfig() {
        remoteConfig!!.fetch(FIREBASE_CACHE_EXPIRATION).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                remoteConfig!!.activate()
            }
        }
    }

    /**
     * Runs after the initializers above in textual order. If it were moved above the remoteConfig
     * declaration, that field's null initializer would overwrite the instance set here.
     */
    init {
        try {
            remoteConfig = Firebase.remoteConfig
            val configSettings = remoteConfigSettings {
                // Affects fetches made without an explicit expiration. The fetch above passes its
                // own 86400 seconds.
                minimumFetchIntervalInSeconds = 3600L
            }
            remoteConfig!!.setConfigSettingsAsync(configSettings)
            // These XML defaults are what the getters return until a fetched config is activated.
            remoteConfig!!.setDefaultsAsync(R.xml.remote_config_defaults)
        } catch (t: Throwable) {
            // Remote config stays unavailable if Firebase cannot be initialized
        }
    }

    /**
     * Returns the activated remote value, or the XML default for this key if nothing has been
     * activated.
     */
    val currentVersion: Long get() = remoteConfig!!.getLong(FIREBASE_KEY_CURRENT_VERSION)

    /**
     * Reads -1 until a timestamp has been stored. installDate, controlDate and lastBackupTimestamp
     * use the same sentinel.
     */
    var currentVersionNotificationTimestamp: Long
        get() = prefs.getLong(KEY_CURRENT_VERSION_NOTIFICATION_TIMESTAMP, -1L)
        set(timestamp) {
        // The core-ktx edit block applies its changes asynchronously by default, so the setter
        // returns before the write reaches disk. Reads through prefs see the new value at once.
        prefs.edit {
            putLong(KEY_CURRENT_VERSION_NOTIFICATION_TIMESTAMP, timestamp)
        }
    }

    var installDate: Long
        get() = prefs.getLong(KEY_INSTALL_DATE, -1L)
        set(installDate) {
        prefs.edit {
            putLong(KEY_INSTALL_DATE, installDate)
        }
    }

    var controlDate: Long
        get() = prefs.getLong(KEY_CONTROL_DATE, -1L)
        set(controlDate) {
        prefs.edit {
            putLong(KEY_CONTROL_DATE, controlDate)
        }
    }

    /**
     * Reads an empty string rather than null when unset. Setting null removes the key, so the next
     * read is empty again.
     */
    var isoCountryCode: String?
        get() = prefs.getString(KEY_ISO_COUNTRY_CODE, "")
        set(code) {
        prefs.edit {
            putString(KEY_ISO_COUNTRY_CODE, code)
        }
    }

    var autostampsSwitch: Boolean
        get() = prefs.getBoolean(KEY_AUTOSTAMPS_SWITCH, false)
        set(autostamps) {
        prefs.edit {
            putBoolean(KEY_AUTOSTAMPS_SWITCH, autostamps)
        }
    }

    var autoBackupSwitch: Boolean
        get() = prefs.getBoolean(KEY_AUTOBACKUP_SWITCH, false)
        set(autoBackup) {
        prefs.edit {
            putBoolean(KEY_AUTOBACKUP_SWITCH, autoBackup)
        }
    }

    var futureTripsSwitch: Boolean
        get() = prefs.getBoolean(KEY_FUTURE_SWITCH, false)
        set(future) {
        prefs.edit {
            putBoolean(KEY_FUTURE_SWITCH, future)
        }
    }

    var countryChangeInProgress: Boolean
        get() = prefs.getBoolean(KEY_COUNTRY_CHANGE_IN_PROGRESS, false)
        set(inProgress) {
        prefs.edit {
            putBoolean(KEY_COUNTRY_CHANGE_IN_PROGRESS, inProgress)
        }
    }

    var animationEnabled: Boolean
        get() = prefs.getBoolean(KEY_ANIMATION_ENABLED, false)
        set(enabled) {
        prefs.edit {
            putBoolean(KEY_ANIMATION_ENABLED, enabled)
        }
    }

    /**
     * The only switch here that defaults to true, so auto-adjusting is on until explicitly turned
     * off.
     */
    var shouldAutoAdjustControlDate: Boolean
        get() = prefs.getBoolean(KEY_AUTO_ADJUST_CONTROL_DATE, true)
        set(enabled) {
        prefs.edit { putBoolean(KEY_AUTO_ADJUST_CONTROL_DATE, enabled) }
    }

    var userId: Int
        get() = prefs.getInt(KEY_USER_ID, -1)
        set(userId) {
        prefs.edit {
            putInt(KEY_USER_ID, userId)
        }
    }

    var tutorialShownVisitsEmpty: Boolean
        get() = prefs.getBoolean(KEY_TUT_VISITS_EMPTY, false)
        set(tutorialShown) {
        prefs.edit {
            putBoolean(KEY_TUT_VISITS_EMPTY, tutorialShown)
        }
    }

    var tutorialShownVisitsUnfinished: Boolean
        get() = prefs.getBoolean(KEY_TUT_VISITS_UNFINISHED, false)
        set(tutorialShown) {
        prefs.edit {
            putBoolean(KEY_TUT_VISITS_UNFINISHED, tutorialShown)
        }
    }

    var tutorialShownPlanner: Boolean
        get() = prefs.getBoolean(KEY_TUT_PLANNER, false)
        set(tutorialShown) {
        prefs.edit {
            putBoolean(KEY_TUT_PLANNER, tutorialShown)
        }
    }

    var tutorialShownAutostamps: Boolean
        get() = prefs.getBoolean(KEY_TUT_AUTOSTAMPS, false)
        set(tutorialShown) {
        prefs.edit {
            putBoolean(KEY_TUT_AUTOSTAMPS, tutorialShown)
        }
    }

    var tutorialShownAutobackup: Boolean
        get() = prefs.getBoolean(KEY_TUT_AUTOBACKUP, false)
        set(tutorialShown) {
        prefs.edit {
            putBoolean(KEY_TUT_AUTOBACKUP, tutorialShown)
        }
    }

    var premiumYearly: Boolean
        get() = prefs.getBoolean(KEY_PREMIUM_YEAR_SUBS, false)
        set(yearly) {
        prefs.edit {
            putBoolean(KEY_PREMIUM_YEAR_SUBS, yearly)
        }
    }

    var lastBackupTimestamp: Long
        get() = prefs.getLong(KEY_LAST_BKP_TIMESTAMP, -1)
        set(timestamp) {
        prefs.edit {
            putLong(KEY_LAST_BKP_TIMESTAMP, timestamp)
        }
    }

    /**
     * Until a language is stored, each read returns the current device locale's language, so it
     * follows system changes. The !! holds because the default is never null.
     */
    var language: String
        get() = prefs.getString(KEY_LANGUAGE, Locale.getDefault().language)!!
        set(language) {
        prefs.edit {
            putString(KEY_LANGUAGE, language)
        }
    }

    /**
     * Reads 1 until a hash is written. A caller comparing against a stored hash sees 1 on first
     * run.
     */
    var plannerDataHash: Int
        get() = prefs.getInt(KEY_PLANNER_DATA_HASH, 1)
        set(hash) {
        prefs.edit {
            putInt(KEY_PLANNER_DATA_HASH, hash)
        }
    }

    var plannerDataUpdated: Boolean
        get() = prefs.getBoolean(KEY_PLANNER_DATA_UPDATED, false)
        set(updated) {
        prefs.edit {
            putBoolean(KEY_PLANNER_DATA_UPDATED, updated)
        }
    }

    companion object {
        val PREFS_APP_FILE = "migration_calc_app_prefs"
        val FIREBASE_CACHE_EXPIRATION : Long = 86400 // 24 Hours in seconds
        val FIREBASE_KEY_CURRENT_VERSION = "current_version"
        val KEY_LANGUAGE = "key_language"
        val KEY_INSTALL_DATE = "key_install_date"
        val KEY_CONTROL_DATE = "key_control_date"
        val KEY_ANIMATION_ENABLED = "key_animation_enabled"
        val KEY_ISO_COUNTRY_CODE = "key_iso_country_code"
        val KEY_AUTOSTAMPS_SWITCH = "key_autostamps_switch"
        val KEY_AUTOBACKUP_SWITCH = "key_autobackup_switch"
        val KEY_FUTURE_SWITCH = "key_future_switch"
        val KEY_COUNTRY_CHANGE_IN_PROGRESS = "key_country_change_in_progress"
        val KEY_USER_ID = "key_current_user_id"
        val KEY_CURRENT_VERSION_NOTIFICATION_TIMESTAMP = "key_current_version_notification_timestamp"
        val KEY_TUT_VISITS_EMPTY = "key_tut_visits_empty"
        val KEY_TUT_VISITS_UNFINISHED = "key_tut_visits_unfinished"
        val KEY_TUT_PLANNER = "key_tut_planner"
        val KEY_TUT_AUTOSTAMPS = "key_tut_autostamps"
        val KEY_TUT_AUTOBACKUP = "key_tut_autobackup"
        val KEY_LAST_BKP_TIMESTAMP = "key_last_bkp_timestamp"
        val KEY_PREMIUM_YEAR_SUBS = "key_prem_year"
        val KEY_AUTO_ADJUST_CONTROL_DATE = "key_auto_adjust_control_date"
        val KEY_PLANNER_DATA_HASH = "key_planner_data_hash"
        val KEY_PLANNER_DATA_UPDATED = "key_planner_data_updated"

        /**
         * Volatile makes the lock-free first read in getInstance see a fully constructed instance
         * published by another thread.
         */
        @JvmStatic
        @Volatile
        private var sharedInstance: Prefs? = null

        @JvmStatic
        fun getInstance(context: Context): Prefs = sharedInstance ?: synchronized(this) {
            sharedInstance ?: Prefs(context).also { sharedInstance = it }
        }
    }
}
