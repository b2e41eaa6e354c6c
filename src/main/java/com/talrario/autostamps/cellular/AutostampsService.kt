/*
 * Turns a change in the mobile network's country into automatic Schengen entry and exit records.
 * CellNetworkStateReceiver schedules this service once it sees a change. When the service runs,
 * onHandleIntent compares the network country ISO code with the one stored in Prefs and, if they
 * differ, classifies the move by membership in schengenList. Crossing into the list opens a new
 * Visit through DataRepository, and crossing out of it closes the latest open Visit; each saved
 * change posts a notification and is reported to Tracker. The new country is then stored and
 * Prefs.countryChangeInProgress is cleared, so the receiver can schedule again.
 */
package com.talrario.autostamps.cellular

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.talrario.R
import com.talrario.Tracker
import com.talrario.data.DataRepository
import com.talrario.data.Prefs
import com.talrario.data.entity.StampType
import com.talrario.data.entity.Visit
import com.talrario.ui.start.StartActivity
import org.koin.android.ext.android.inject
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import timber.log.Timber
import java.util.Collections

/**
 * IntentService runs onHandleIntent on a single worker thread, handles queued intents one at a
 * time, and stops itself when the queue is empty.
 */
class AutostampsService: IntentService(TAG) {

    /**
     * Koin resolves these lazily on first use, which here is the prefs check in
     * handleNetworkChange.
     */
    private val repo by inject<DataRepository>()
    private val prefs by inject<Prefs>()
    private val tracker by inject<Tracker>()

    /**
     * Upper-case ISO 3166-1 alpha-2 codes only, so the telephony value is upper-cased before every
     * lookup in this list.
     */
    private val schengenList = listOf(ISO_CODE_AUSTRIA,
        ISO_CODE_BELGIUM,
        ISO_CODE_CZECH,
        ISO_CODE_DENMARK,
        ISO_CODE_ESTONIA,
        ISO_CODE_FINLAND,
        ISO_CODE_FRANCE,
        ISO_CODE_GERMANY,
        ISO_CODE_GREECE,
        ISO_CODE_HUNGARY,
        ISO_CODE_ICELAND,
        ISO_CODE_ITALY,
        ISO_CODE_LATVIA,
        ISO_CODE_LITHUANIA,
        ISO_CODE_LUXEMBOURG,
        ISO_CODE_MALTA,
        ISO_CODE_NETHERLANDS,
        ISO_CODE_NORWAY,
        ISO_CODE_POLAND,
        ISO_CODE_PORTUGAL,
        ISO_CODE_SLOVAKIA,
        ISO_CODE_SLOVENIA,
        ISO_CODE_SPAIN,
        ISO_CODE_SWEDEN,
        ISO_CODE_SWITZERLAND,
        ISO_CODE_LIECHTENSTEIN,
        ISO_CODE_CROATIA)

    override fun onCreate() {
        super.onCreate()

        // On Android O and later the receiver starts this service through
        // PendingIntent.getForegroundService, which requires startForeground soon after start; the
        // channel has to exist before any notification can be posted on it, so it is created
        // first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_TITLE, NotificationManager.IMPORTANCE_DEFAULT)
            val notifyManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notifyManager.createNotificationChannel(channel)
            val notification = NotificationCompat.Builder(this@AutostampsService, CHANNEL_ID)
                .setSmallIcon(R.mipmap.launcher)
                .setContentTitle("Autostamps processing")
                .setContentText("")
                .build()
            // Id 1 differs from the id 0 used by sendNotification, so autostamp notifications
            // never replace this foreground one.
            startForeground(1, notification)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // Any exception, including one rethrown by saveVisit, is logged and dropped here instead
        // of leaving the worker thread.
        try {
            handleNetworkChange(intent)
        } catch (e: Exception) {
            Timber.e(e.message)
        }
    }

    private fun handleNetworkChange(intent: Intent?) {
        Timber.i(TAG, "Autostamps handleNetworkChange")

        // While the switch is off, nothing is read or changed, including the in-progress flag.
        if (!prefs.autostampsSwitch)
            return

        val currentCountry = getCurrentCountry()
        val storedCountry = getStoredCountry()

        // Without a non-empty stored code there is nothing to compare against, and an empty
        // current code ends the run as well.
        if (storedCountry == null || storedCountry.isEmpty() || currentCountry.isEmpty())
            return

        Timber.d("AutostampsSrv curr " + currentCountry)
        Timber.d("AutostampsSrv stored " + storedCountry)

        // Comparison ignores case. Stored "ua" and current "pl": PL is in schengenList and UA is
        // not, so an entry is saved. Stored "de" and current "fr": both are in the list, so
        // neither branch runs and only the stored country changes.
        if (!currentCountry.equals(storedCountry, ignoreCase = true)) {
            if (schengenList.contains(currentCountry.uppercase()) &&
                !schengenList.contains(storedCountry.uppercase())) {

                // The crossing date is the date when the service runs, not when the receiver first
                // saw the change.
                saveVisit(LocalDate.now(), crossingPointId, true)
                tracker.trackAutofill(storedCountry, currentCountry)

            } else if (schengenList.contains(storedCountry.uppercase()) &&
                !schengenList.contains(currentCountry.uppercase())) {

                saveVisit(LocalDate.now(), crossingPointId, false)
                tracker.trackAutofill(storedCountry, currentCountry)
            }

            // Country and flag are updated for every detected change, whether or not a visit was
            // saved, so the next comparison starts from this country.
            storeCountry(currentCountry)
            prefs.countryChangeInProgress = false
        }
    }

    /**
     * The back stack built from StartActivity's declared parents lets Back from the tapped
     * notification return through those parent activities.
     */
    private fun sendNotification(context: Context, message: String) {
        val notificationIntent = Intent(context, StartActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(context)

        stackBuilder.addParentStack(StartActivity::class.java)
        stackBuilder.addNextIntent(notificationIntent)

        // FLAG_IMMUTABLE exists only from API 23, so older versions pass only FLAG_UPDATE_CURRENT;
        // request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across notifications.
        val notificationPendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        builder.setSmallIcon(R.mipmap.launcher)
            .setContentTitle(resources.getString(R.string.new_autostamp_title))
            .setContentText(message)
            .setContentIntent(notificationPendingIntent)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Because the id is fixed at 0, a newer autostamp notification replaces an older one that
        // is still shown.
        manager.notify(0, builder.build())
    }

    /**
     * Reads the country of the network the phone is registered on, not of the SIM, so roaming into
     * another country changes it.
     */
    private fun getCurrentCountry(): String {
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.networkCountryIso
    }

    /**
     * The registered network operator's numeric MCC+MNC code, read fresh on each access and saved
     * as the visit's crossing point.
     */
    private val crossingPointId: String
        get() {
            val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return telephonyManager.networkOperator
        }

    private fun getStoredCountry(): String? {
        return prefs.isoCountryCode
    }

    private fun storeCountry(newCountry: String?) {
        prefs.isoCountryCode = newCountry
        Timber.i("Autostamps current country set to $newCountry")
    }

    /**
     * Decides by whether the latest visit is still open (has no end date). An entry opens a new
     * AUTO visit only when none is open, and an exit closes one only when one is open. The two
     * other cases log, save nothing and send no notification.
     */
    private fun saveVisit(crossingDate: LocalDate,
                          crossingPointId: String,
                          schengenEntry: Boolean) {
        try {
            Timber.i("Autostamps Saving a stamp ")

            // getLatestVisit sorts the fetched list in place before picking its last element.
            val previousVisit = getLatestVisit(repo.fetchVisitsAsc())
            val isPreviousVisitOpen = previousVisit != null && previousVisit.endDate == null

            if (schengenEntry) {
                if (isPreviousVisitOpen) {
                    Timber.i("Autostamps New entry detected but previous visit is not closed")
                } else {
                    Timber.i("Autostamps Opening a new visit")
                    // The new visit has a null id, the crossing date as start date, AUTO as entry
                    // stamp type, this crossing point, the current instant as both entry creation
                    // and modification timestamps, and the user id from Prefs.
                    repo.saveVisit(Visit(null,
                        crossingDate,
                        false,
                        null,
                        false,
                        null,
                        StampType.AUTO,
                        null,
                        crossingPointId,
                        null,
                        Instant.now(),
                        null,
                        Instant.now(),
                        null,
                        false,
                        null,
                        prefs.userId))
                    val message = resources.getString(R.string.new_autostamp_entry)
                    sendNotification(applicationContext, message)
                }
            } else {      
                if (isPreviousVisitOpen) {
                    Timber.i("Autostamps Closing a previous visit ${previousVisit!!.id}")
                    // Keeps the previous visit's id, start date, title and entry-side fields, and
                    // fills the crossing date, AUTO stamp type, this crossing point and fresh
                    // timestamps into the positions that follow their entry counterparts.
                    val visitToUpdate = Visit(previousVisit.id,
                        previousVisit.startDate,
                        false,
                        crossingDate,
                        false,
                        previousVisit.title,
                        previousVisit.entryStampType,
                        StampType.AUTO,
                        previousVisit.entryCrossingPointId,
                        crossingPointId,
                        previousVisit.entryCreationTimestamp,
                        Instant.now(),
                        previousVisit.entryModificationTimestamp,
                        Instant.now(),
                        false,
                        null,
                        prefs.userId)

                    repo.saveVisit(visitToUpdate)

                    val message = resources.getString(R.string.new_autostamp_exit)
                    sendNotification(applicationContext, message)
                } else {
                    Timber.i("Autostamps Exit detected but there is no open visit")
                }
            }
        }
        catch (e: Exception){
            Timber.e(e.message)
            // Rethrown after logging, so handleNetworkChange stops before storeCountry and the
            // stored country stays unchanged for this run.
            throw e
        }
    }

    /**
     * Null or empty input gives null. Example: visits ending on day 5 and day 60 plus one without
     * an end date sort to [day 60, day 5, open], and the open one is returned. With only the two
     * closed visits the order is [day 60, day 5], the day-5 visit is returned, and saveVisit
     * treats it as not open.
     */
    private fun getLatestVisit(inputVisits: List<Visit>?): Visit? {
        if (inputVisits == null || inputVisits.isEmpty())
            return null

        // Visits without an end date are sorted to the end of the list
        Collections.sort(inputVisits) { v1: Visit, v2: Visit ->
            when {
                (v1.endDate == null) -> 1
                (v2.endDate == null) -> -1
                else -> v2.endDate.compareTo(v1.endDate)
            }
        }

        return inputVisits[inputVisits.size - 1]
    }

    companion object {
        /**
         * Request code that the receiver uses for the alarm's PendingIntent, so with
         * FLAG_CANCEL_CURRENT a new schedule replaces an earlier one.
         */
        const val SERVICE_ID = 155
        private const val TAG = "AutostampsService"

        private const val CHANNEL_ID = "channel_autostamps"
        private const val CHANNEL_TITLE = "Autostamps service channel"

        private const val ISO_CODE_AUSTRIA = "AT"
        private const val ISO_CODE_BELGIUM = "BE"
        private const val ISO_CODE_CZECH = "CZ"
        private const val ISO_CODE_DENMARK = "DK"
        private const val ISO_CODE_ESTONIA = "EE"
        private const val ISO_CODE_FINLAND = "FI"
        private const val ISO_CODE_FRANCE = "FR"
        private const val ISO_CODE_GERMANY = "DE"
        private const val ISO_CODE_GREECE = "GR"
        private const val ISO_CODE_HUNGARY = "HU"
        private const val ISO_CODE_ICELAND = "IS"
        private const val ISO_CODE_ITALY = "IT"
        private const val ISO_CODE_LATVIA = "LV"
        private const val ISO_CODE_LITHUANIA = "LT"
        private const val ISO_CODE_LUXEMBOURG = "LU"
        private const val ISO_CODE_MALTA = "MT"
        private const val ISO_CODE_NETHERLANDS = "NL"
        private const val ISO_CODE_NORWAY = "NO"
        private const val ISO_CODE_POLAND = "PL"
        private const val ISO_CODE_PORTUGAL = "PT"
        private const val ISO_CODE_SLOVAKIA = "SK"
        private const val ISO_CODE_SLOVENIA = "SI"
        private const val ISO_CODE_SPAIN = "ES"
        private const val ISO_CODE_SWEDEN = "SE"
        private const val ISO_CODE_SWITZERLAND = "CH"
        private const val ISO_CODE_LIECHTENSTEIN = "LI"
        private const val ISO_CODE_CROATIA = "HR"
    }
}
