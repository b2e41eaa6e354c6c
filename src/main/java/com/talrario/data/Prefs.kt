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

/**
 * Single process-wide holder for app preferences and Remote Config; get it through getInstance.
 */
class Prefs private constructor(private val context: Context){

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_APP_FILE, Context.MODE_PRIVATE)
    private var remoteConfig: FirebaseRemoteConfig? = null

    /**
     * SharedPreferences keeps listeners only weakly, so the caller must hold its own reference for
     * callbacks to keep arriving.
     */
    fun registerListener(prefListener: SharedPreferences.OnSharedPreferenceChangeListener){
        prefs.registerOnSharedPreferenceChangeListener(prefListener)
    }

    fun unregisterListener(prefListener: SharedPreferences.OnSharedPreferenceChangeListener){
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener)
    }

    fun fetchFirebaseRemoteConfig() {
        // The explicit interval overrides the configured one for this call, so a fetch made 10
        // hours after the last one reuses the cached values.
        remoteConfig!!.fetch(FIREBASE_CACHE_EXPIRATION).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val updated: Long = remoteConfig!!.getLong(FIREBASE_KEY_CURRENT_VERSION)
                // Fetched values are not returned by getLong until they have been activated.
                remoteConfig!!.activate()
                val local = remoteConfig!!.getLong(FIREBASE_KEY_CURRENT_VERSION)
            }
        }
    }

    /**
     * If any Firebase call here throws, remoteConfig may stay null, and the Remote Config methods
     * below depend on it being set.
     */
    init {
        try {
            remoteConfig = Firebase.remoteConfig
            val configSettings = remoteConfigSettings {
                // An hour applies to fetches that pass no interval; fetchFirebaseRemoteConfig
                // passes its own 24-hour value.
                minimumFetchIntervalInSeconds = 3600L
            }
            remoteConfig!!.setConfigSettingsAsync(configSettings)
            // Defaults are what getLong returns until fetched values have been activated.
            remoteConfig!!.setDefaultsAsync(R.xml.remote_config_defaults)
        } catch (t: Throwable) {
            // Remote config stays unavailable if Firebase cannot be initialized
        }
    }

    /**
     * Precondition: Remote Config was set up in init, otherwise the non-null assertion throws.
     */
    fun getCurrentVersion() : Long = remoteConfig!!.getLong(FIREBASE_KEY_CURRENT_VERSION)

    fun setCurrentVersionNotificationTimestamp(timestamp: Long){
        // edit uses apply here, so the value is visible in memory at once and written to disk
        // later.
        prefs.edit {
            putLong(KEY_CURRENT_VERSION_NOTIFICATION_TIMESTAMP, timestamp)
        }
    }

    /**
     * -1 means no timestamp has been stored yet; the install and control dates use the same value.
     */
    fun getCurrentVersionNotificationTimestamp() =
        prefs.getLong(KEY_CURRENT_VERSION_NOTIFICATION_TIMESTAMP, -1L)

    fun setInstallDate(installDate: Long){
        prefs.edit {
            putLong(KEY_INSTALL_DATE, installDate)
        }
    }

    fun getInstallDate() = prefs.getLong(KEY_INSTALL_DATE, -1L)

    fun setControlDate(controlDate: Long){
        prefs.edit {
            putLong(KEY_CONTROL_DATE, controlDate)
        }
    }

    fun getControlDate() = prefs.getLong(KEY_CONTROL_DATE, -1L)

    /**
     * Storing null removes the key, so the getter then returns its empty-string default.
     */
    fun setIsoCountryCode(code: String?){
        prefs.edit {
            putString(KEY_ISO_COUNTRY_CODE, code)
        }
    }

    fun getIsoCountryCode() = prefs.getString(KEY_ISO_COUNTRY_CODE, "")

    fun setAutostampsSwitch(autostamps: Boolean){
        prefs.edit {
            putBoolean(KEY_AUTOSTAMPS_SWITCH, autostamps)
        }
    }

    fun getAutostampsSwitch() = prefs.getBoolean(KEY_AUTOSTAMPS_SWITCH, false)

    fun setAutoBackupSwitch(autoBackup: Boolean){
        prefs.edit {
            putBoolean(KEY_AUTOBACKUP_SWITCH, autoBackup)
        }
    }

    fun getAutoBackupSwitch() = prefs.getBoolean(KEY_AUTOBACKUP_SWITCH, false)

    fun setFutureTripsSwitch(future: Boolean) {
        prefs.edit {
            putBoolean(KEY_FUTURE_SWITCH, future)
        }
    }

    fun getFutureTripsSwitch() = prefs.getBoolean(KEY_FUTURE_SWITCH, false)

    fun setCountryChangeInProgress(inProgress: Boolean){
        prefs.edit {
            putBoolean(KEY_COUNTRY_CHANGE_IN_PROGRESS, inProgress)
        }
    }

    fun getCountryChangeInProgress() = prefs.getBoolean(KEY_COUNTRY_CHANGE_IN_PROGRESS, false)

    fun setAnimationEnabled(enabled: Boolean){
        prefs.edit {
            putBoolean(KEY_ANIMATION_ENABLED, enabled)
        }
    }

    fun getAnimationEnabled() = prefs.getBoolean(KEY_ANIMATION_ENABLED, false)

    fun setShouldAutoAdjustControlDate(enabled: Boolean){
        prefs.edit { putBoolean(KEY_AUTO_ADJUST_CONTROL_DATE, enabled) }
    }

    /**
     * Unlike the other switches, this one is on until it is explicitly turned off.
     */
    fun getShouldAutoAdjustControlDate(): Boolean = prefs.getBoolean(KEY_AUTO_ADJUST_CONTROL_DATE, true)

    fun setUserId(userId: Int) {
        prefs.edit {
            putInt(KEY_USER_ID, userId)
        }
    }

    /**
     * -1 means no user id has been stored yet.
     */
    fun getUserId() = prefs.getInt(KEY_USER_ID, -1)

    fun setTutorialShownVisitsEmpty(tutorialShown: Boolean){
        prefs.edit {
            putBoolean(KEY_TUT_VISITS_EMPTY, tutorialShown)
        }
    }

    fun getTutorialShownVisitsEmpty() = prefs.getBoolean(KEY_TUT_VISITS_EMPTY, false)

    fun setTutorialShownVisitsUnfinished(tutorialShown: Boolean){
        prefs.edit {
            putBoolean(KEY_TUT_VISITS_UNFINISHED, tutorialShown)
        }
    }

    fun getTutorialShownVisitsUnfinished() = prefs.getBoolean(KEY_TUT_VISITS_UNFINISHED, false)

    fun setTutorialShownPlanner(tutorialShown: Boolean){
        prefs.edit {
            putBoolean(KEY_TUT_PLANNER, tutorialShown)
        }
    }

    fun getTutorialShownPlanner() = prefs.getBoolean(KEY_TUT_PLANNER, false)

    fun setTutorialShownAutostamps(tutorialShown: Boolean){
        prefs.edit {
            putBoolean(KEY_TUT_AUTOSTAMPS, tutorialShown)
        }
    }

    fun getTutorialShownAutostamps() = prefs.getBoolean(KEY_TUT_AUTOSTAMPS, false)

    fun setTutorialShownAutobackup(tutorialShown: Boolean){
        prefs.edit {
            putBoolean(KEY_TUT_AUTOBACKUP, tutorialShown)
        }
    }

    fun getTutorialShownAutobackup() = prefs.getBoolean(KEY_TUT_AUTOBACKUP, false)

    fun setPremiumYearly(yearly: Boolean){
        prefs.edit {
            putBoolean(KEY_PREMIUM_YEAR_SUBS, yearly)
        }
    }

    fun getPremiumYearly() = prefs.getBoolean(KEY_PREMIUM_YEAR_SUBS, false)

    fun setLastBackupTimestamp(timestamp: Long){
        prefs.edit {
            putLong(KEY_LAST_BKP_TIMESTAMP, timestamp)
        }
    }

    fun getLastBackupTimestamp() = prefs.getLong(KEY_LAST_BKP_TIMESTAMP, -1)

    fun setLanguage(language: String){
        prefs.edit {
            putString(KEY_LANGUAGE, language)
        }
    }

    /**
     * When no language is stored, this falls back to the device locale's language, so the
     * assertion does not fail.
     */
    fun getLanguage(): String = prefs.getString(KEY_LANGUAGE, Locale.getDefault().language)!!

    fun setPlannerDataHash(hash: Int){
        prefs.edit {
            putInt(KEY_PLANNER_DATA_HASH, hash)
        }
    }

    /**
     * Returns 1 until a hash has been stored.
     */
    fun getPlannerDataHash() = prefs.getInt(KEY_PLANNER_DATA_HASH, 1)

    fun setPlannerDataUpdated(updated: Boolean){
        prefs.edit {
            putBoolean(KEY_PLANNER_DATA_UPDATED, updated)
        }
    }

    fun getPlannerDataUpdated() = prefs.getBoolean(KEY_PLANNER_DATA_UPDATED, false)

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

        @JvmStatic
        private var sharedInstance: Prefs? = null

        @JvmStatic
        fun getInstance(context: Context): Prefs = sharedInstance ?: synchronized(this) {
            sharedInstance ?: Prefs(context).also { sharedInstance = it }
        }
    }
}
