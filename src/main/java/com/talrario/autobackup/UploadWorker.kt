/*
 * Runs as a WorkManager task that uploads a snapshot of visits to a new Google Sheets spreadsheet
 * when device data differs from the last backup. AutobackupManager decides whether anything
 * changed, and SpreadsheetMaker builds the document. SheetsRepository receives that document
 * through a SheetsAPIClient authorized with the last signed-in Google account. After the upload,
 * the local last-backup visit table is rewritten with the uploaded visits, which the next run
 * compares against, and the backup time is saved in Prefs.
 */
package com.talrario.autobackup

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.HttpTransport
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.gson.GsonFactory
import com.talrario.R
import com.talrario.Tracker
import com.talrario.data.Prefs
import com.talrario.data.VisitsDatabase
import com.talrario.data.entity.LastBackupVisit
import com.talrario.notifications.NotificationManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import timber.log.Timber
import java.util.Collections

class UploadWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams), KoinComponent {

    /**
     * Koin injection is lazy, so these are resolved on first use inside doWork.
     */
    private val prefs by inject<Prefs>()
    private val mAutobackupManager by inject<AutobackupManager>()
    private val notificationManager by inject<NotificationManager>()
    private val tracker by inject<Tracker>()

    override fun doWork(): Result {

        try {
            val db = VisitsDatabase.getInstance(applicationContext)

            // A null result means no profile changed; the block is skipped and the run still
            // reports success.
            mAutobackupManager.getSpreadsheetData(LocalDate.now())?.let {
                Timber.d("Uploading file!")
                val spreadsheetTitle = applicationContext.getString(R.string.app_name) + " " +
                        LocalDate.now()
                            .format(DateTimeFormatter.ofPattern(applicationContext.getString(R.string.date_pattern_no_ending))) +
                        " " + applicationContext.getString(R.string.weekly_snapshot)

                val spreadsheet = SpreadsheetMaker(applicationContext)
                    .create(spreadsheetTitle, it)

                val googleSignInAccount = GoogleSignIn.getLastSignedInAccount(applicationContext)
                val credential: GoogleAccountCredential =
                    GoogleAccountCredential.usingOAuth2(
                        applicationContext,
                        Collections.singleton("https://www.googleapis.com/auth/spreadsheets.readonly")
                    )
                // With no signed-in account the !! throws, and the catch below turns that into a
                // failed result.
                credential.selectedAccount = googleSignInAccount!!.account
                val transport: HttpTransport = NetHttpTransport()
                val factory: JsonFactory = GsonFactory.getDefaultInstance()
                val applicationName = applicationContext.getString(R.string.app_name)
                val sheetsAPIClient = SheetsAPIClient(credential, transport, factory, applicationName)

                SheetsRepository(sheetsAPIClient).createSpreadsheet(spreadsheet)

                Timber.d("Success!")

                notificationManager.showNotification(
                    R.string.successful_upload_title,
                    R.string.successful_upload_message
                )

                // One timestamp feeds both the stored rows and the preference, so they agree.
                val lastBkpLocalDateTime = LocalDateTime.now()

                // Clearing first leaves the table holding only this upload's visits, across all
                // profiles.
                db.lastBkpVisitDao().deleteAll()

                it.keys.forEach { profileName ->
                    it[profileName]?.forEach { visit ->
                        db.lastBkpVisitDao().insert(
                            LastBackupVisit(
                                id = visit.id!!,
                                startDate = visit.startDate,
                                endDate = visit.endDate,
                                lastBkpDate = lastBkpLocalDateTime.toLocalDate(),
                                userId = visit.userId!!
                            )
                        )
                    }
                }

                // Epoch seconds are computed by reading the local date-time with a zero offset.
                prefs.lastBackupTimestamp = lastBkpLocalDateTime.toEpochSecond(ZoneOffset.UTC)

                tracker.trackAutobackup()
            }

            return Result.success()
        } catch (e: Throwable) {
            // Catching Throwable covers errors as well as exceptions. Returning Result.failure
            // rather than Result.retry means WorkManager does not retry this run.
            Timber.e(e, "Error executing work: ${e.message}")
            return Result.failure()
        }
    }
}
