/*
 * Sends usage events to Firebase Analytics and diagnostic data to Firebase Crashlytics through one
 * shared instance obtained from getInstance. Each public track method picks an event name from
 * Event and, where needed, a parameter map keyed by Param. It then hands both to logEvent, which
 * turns the map into a Bundle. logCorruptVisits instead attaches a text summary of visits to
 * Crashlytics and records the given error.
 */
package com.talrario

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talrario.data.entity.Visit
import org.threeten.bp.format.DateTimeFormatter
import java.util.Locale

class Tracker private constructor(context: Context) {

    val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    fun trackAutostamp(on: Boolean) {
        logEvent(if (on) Event.AUTOSTAMP_ON else Event.AUTOSTAMP_OFF, null)
    }

    fun trackTellFriend() {
        logEvent(Event.TELL_FRIEND, null)
    }

    fun trackChangeProfile() {
        logEvent(Event.CHANGE_PROFILE, null)
    }

    /**
     * For example, fromCountry "DE" and toCountry "FR" give country_from_to "DE_FR", sent
     * alongside the SDK level as an Int.
     */
    fun trackAutofill(fromCountry: String, toCountry: String) {
        val attrs = mapOf(
            Param.SDK_VERSION to Build.VERSION.SDK_INT,
            Param.COUNTRY_FROM_TO to "${fromCountry}_$toCountry"
        )
        logEvent(Event.AUTOFILL, attrs)
    }

    fun trackLanguageChange(language: String) {
        // Joins the default locale's language with the chosen one, so a default of en and a choice
        // of de give "en_de".
        val locale = Locale.getDefault().language
        val attr = mapOf(Param.LANGUAGE_SETTING to "${locale}_$language")
        logEvent(Event.CHANGE_LANGUAGE, attr)
    }

    fun trackFutureDatePopup() {
        logEvent(Event.FUTURE_DATE_POPUP, null)
    }

    fun trackFutureDatePopupYes() {
        logEvent(Event.FUTURE_DATE_POPUP_YES, null)
    }

    fun trackAutobackup() {
        logEvent(Event.AUTOBACKUP, null)
    }

    /**
     * Any failure while building or sending the event goes to Crashlytics instead of reaching the
     * caller.
     */
    private fun logEvent(name: String, attrs: Map<String, Any>?) {
        try {
            val bundle = Bundle().apply {
                // Long and Int are checked before the wider Number case so they keep their types.
                // Other numbers become Float, and values of any other type are dropped.
                attrs?.forEach { (key, value) ->
                    when (value) {
                        is String -> putString(key, value)
                        is Long -> putLong(key, value)
                        is Int -> putInt(key, value)
                        is Number -> putFloat(key, value.toFloat())
                    }
                }
            }
            firebaseAnalytics.logEvent(name, bundle)
        } catch (e: Exception) {
            logException(e)
        }
    }

    private fun logException(exception: Exception) {
        FirebaseCrashlytics.getInstance().recordException(exception)
    }

    fun logCorruptVisits(context: Context, visits: List<Visit>?, e: Throwable?) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        val builder = StringBuilder()
        // Each visit adds its entry stamp type, then [start,end], or [start,-] when there is no
        // end date. Visits are joined with no separator, and a null list leaves the key as an
        // empty string.
        visits?.forEach {
            builder.append(it.entryStampType)
            val startDate = it.startDate.format(DateTimeFormatter.ofPattern(context.getString(R.string.date_pattern_no_ending)))
            builder.append("[$startDate,")
            it.endDate?.let { endDate ->
                val endDateFormatted = endDate.format(DateTimeFormatter.ofPattern(context.getString(R.string.date_pattern_no_ending)))
                builder.append("$endDateFormatted]")
            } ?: builder.append("-]")
        }
        crashlytics.setCustomKey("visits", builder.toString())
        e?.let {
            crashlytics.recordException(it)
        }
    }

    object Event {
        val AUTOFILL = "autofill"
        val AUTOSTAMP_ON = "autostamp_on"
        val AUTOSTAMP_OFF = "autostamp_off"
        val TELL_FRIEND = "tell_friend"
        val CHANGE_PROFILE = "change_profile"
        val CHANGE_LANGUAGE = "change_language"
        val FUTURE_DATE_POPUP = "future_date_popup"
        val FUTURE_DATE_POPUP_YES = "future_date_popup_yes"
        val AUTOBACKUP = "autobackup"
    }

    object Param {
        val COUNTRY_FROM_TO = "country_from_to"
        val SDK_VERSION = "sdk_version"
        val LANGUAGE_SETTING = "language_setting"
    }

    companion object {

        /**
         * The volatile field lets the unlocked read see a fully built instance. The second check
         * inside synchronized stops two threads from both creating one.
         */
        @Volatile
        private var INSTANCE: Tracker? = null

        @JvmStatic
        fun getInstance(context: Context): Tracker {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Tracker(context).also { INSTANCE = it }
            }
        }
    }
}
