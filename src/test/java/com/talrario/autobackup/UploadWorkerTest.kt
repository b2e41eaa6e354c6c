/*
 * Runs UploadWorker.doWork against a local SheetsServer. The test stores a Google account, then
 * writes two profiles and three visits. One run must create a single spreadsheet with one sheet
 * per profile, post one success notification, fill the last-backup table and set the backup
 * timestamp. A second run with nothing changed must send nothing. The worker's parameters are
 * built by reflection with this test's executor.
 */
package com.talrario.autobackup

import android.accounts.Account
import android.app.Application
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.sheets.SheetsServer
import com.talrario.R
import com.talrario.data.Prefs
import com.talrario.data.VisitsDatabase
import com.talrario.data.entity.Userprofile
import com.talrario.data.entity.Visit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = SheetsServer()
    /**
     * One thread serves as the worker's executor and as the only thread that touches Room here.
     */
    private val background = Executors.newSingleThreadExecutor()

    @After
    fun tearDown() {
        zbn.zbc(app).zbd() // signed out
        server.stop()
        background.shutdown()
    }

    /** Runs the worker as WorkManager does, on a background thread. */
    private fun runWorker(): ListenableWorker.Result = background.submit<ListenableWorker.Result> {
        // id, input, tags, runtime extras, attempt, executor; WorkManager's own executors and updaters are not used
        val params = WorkerParameters::class.java.constructors.single { it.parameterCount == 10 }.newInstance(
            UUID.randomUUID(), Data.EMPTY, emptyList<String>(), WorkerParameters.RuntimeExtras(), 0, background, null, null, null, null
        ) as WorkerParameters
        // doWork runs synchronously on the executor thread. get() holds the test until it returns
        // and rethrows anything it threw.
        UploadWorker(app, params).doWork()
    }.get()

    @Test
    fun uploadsEveryProfileWhenOneChangedAndNothingWhenUnchanged() {
        // rootUrl is set on the client type itself, so every later client call in this process
        // goes to the local server.
        SheetsAPIClient.rootUrl = server.rootUrl
        // signed in to Google, stored as the sign-in screen stores its account (zbe: its internal save)
        val account = GoogleSignInAccount.fromAccount(Account("anna@example.com", "com.google"))
        zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account)
        val db: VisitsDatabase = GlobalContext.get().get()
        val prefs: Prefs = GlobalContext.get().get()
        val today = LocalDate.now()
        // the default profile, made when the database is first opened, and a second one
        val first = background.submit<Userprofile> {
            // Right after opening, the default profile may not be there yet, so this polls every
            // 10 ms until the list is non-empty.
            while (db.userprofileDao().fetchUserprofilesAsc().isEmpty()) Thread.sleep(10)
            db.userprofileDao().fetchUserprofilesAsc()[0]
        }.get()
        background.submit {
            db.userprofileDao().insertUserprofile(Userprofile(name = "Ben", isSelected = false))
            // The profile just inserted is taken as the last one in ascending order.
            val ben = db.userprofileDao().fetchUserprofilesAsc().last().id
            // The first profile gets two visits, one titled and one not; the second profile gets
            // one titled visit.
            db.visitDao().insertVisit(Visit(startDate = today.minusDays(30), endDate = today.minusDays(20), title = "Rome", userId = first.id))
            db.visitDao().insertVisit(Visit(startDate = today.minusDays(10), endDate = today.minusDays(5), userId = first.id))
            db.visitDao().insertVisit(Visit(startDate = today.minusDays(50), endDate = today.minusDays(40), title = "Oslo", userId = ben))
        }.get()

        assertEquals(ListenableWorker.Result.success(), runWorker())

        // single() also asserts that exactly one spreadsheet was created.
        val sent = server.spreadsheets.single()
        val pattern = DateTimeFormatter.ofPattern(app.getString(R.string.date_pattern_no_ending))
        fun LocalDate.text() = format(pattern)
        assertEquals("${app.getString(R.string.app_name)} ${today.text()} ${app.getString(R.string.weekly_snapshot)}",
            sent.getAsJsonObject("properties")["title"].asString)
        // Flattens each sheet to its title and the string cells of the first data grid's rows. A
        // cell without a stringValue would make the read throw.
        val sheets = sent.getAsJsonArray("sheets").map { sheet ->
            sheet.asJsonObject.getAsJsonObject("properties")["title"].asString to
                    sheet.asJsonObject.getAsJsonArray("data")[0].asJsonObject.getAsJsonArray("rowData").map { row ->
                        row.asJsonObject.getAsJsonArray("values").map { it.asJsonObject.getAsJsonObject("userEnteredValue")["stringValue"].asString }
                    }
        }
        // Within a profile the newest visit comes first: the visit from 10 to 5 days back precedes
        // the one from 30 to 20. An untitled visit gives two cells, a titled one three.
        assertEquals(listOf(
            first.name to listOf(
                listOf(today.minusDays(10).text(), today.minusDays(5).text()),
                listOf(today.minusDays(30).text(), today.minusDays(20).text(), "Rome")),
            "Ben" to listOf(listOf(today.minusDays(50).text(), today.minusDays(40).text(), "Oslo"))
        ), sheets)

        val notification = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.successful_upload_title), shadowOf(notification).contentTitle)
        // All three visits, across both profiles, are now recorded as backed up.
        assertEquals(3, background.submit<Int> { db.lastBkpVisitDao().fetchLastBackupVisitsCount() }.get())
        assertTrue(prefs.lastBackupTimestamp > 0)

        // unchanged: nothing sent
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // The count is still 1, so the second run created no spreadsheet.
        assertEquals(1, server.spreadsheets.size)
    }
}
