/*
 * Runs the visit jobs of the main screen end to end under Robolectric. It starts StartActivity,
 * opens VisitDataActivity from the intent that activity started for a result, taps calendar days,
 * presses OK and hands the result back. It then reads the visit rows, the dashboard and the
 * database. Repository and database calls run on a separate thread that is joined at once, and
 * waitFor polls a condition while advancing the main looper, because loads finish in the
 * background and reach the UI through posted work. Visits are saved for the single user profile,
 * whose id is put in Prefs.userId before any visit is stored.
 */
package com.talrario.ui.start.stamps

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrario.R
import com.talrario.data.DataRepository
import com.talrario.data.Prefs
import com.talrario.data.VisitsDatabase
import com.talrario.data.entity.Visit
import com.talrario.payPremium
import com.talrario.ui.details.VisitDataActivity
import com.talrario.ui.start.StartActivity
import com.talrario.ui.view.VisitRowView
import com.talrario.ui.start.FutureTripsTest.Companion.tapDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import java.time.Duration
import kotlin.concurrent.thread

/** The visit jobs run from the main screen as a person does them: FAB, calendar, rows, action mode, snackbar. */
@RunWith(RobolectricTestRunner::class)
class VisitJobsTest {

    /**
     * Getters, so each use takes whatever instance Koin holds when the test runs.
     */
    private val prefs: Prefs get() = GlobalContext.get().get()
    private val repo: DataRepository get() = GlobalContext.get().get()
    private val db: VisitsDatabase get() = GlobalContext.get().get()
    /**
     * Fixed when the test object is built, so every date within one test is relative to the same
     * day.
     */
    private val today: LocalDate = LocalDate.now()

    @Before
    fun noTutorials() {
        // Marks every tutorial as already shown before each test, so no tutorial dialog covers the
        // rows, the action mode or the snackbar.
        prefs.tutorialShownVisitsEmpty = true
        prefs.tutorialShownVisitsUnfinished = true
        prefs.tutorialShownPlanner = true
        prefs.tutorialShownAutostamps = true
        prefs.tutorialShownAutobackup = true
    }

    // ---------------------------------------------------------------- helpers

    private fun <T> bg(block: () -> T): T {
        // The block runs on a new thread and the caller waits for it, keeping repository and
        // database work off the thread Robolectric treats as the main thread. The join also makes
        // the value written to result visible here.
        var result: T? = null
        thread { result = block() }.join()
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** Stores visits for the default profile, which the app selects on the main screen. */
    private fun save(vararg visits: Visit) {
        // Waits, within the waitFor limit, until a profile exists. single() then fails if there
        // are none or several.
        waitFor("default profile") { bg { repo.fetchUserprofiles() }.isNotEmpty() }
        prefs.userId = bg { repo.fetchUserprofiles() }.single().id!!
        visits.forEach { v -> bg { repo.saveVisit(v) } }
    }

    /**
     * Counts every row of the visits table, whatever the profile or date, to see whether a delete
     * or an undo reached the database.
     */
    private fun rowCount(): Int = bg { db.query("SELECT COUNT(*) FROM visits", null).use { it.moveToFirst(); it.getInt(0) } }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Up to 200 rounds, each running 20 ms of looper time, testing the condition, then
        // sleeping 10 ms of real time. That comes to about 4 s simulated and at least 2 s real
        // before the AssertionError.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Returns only once the list is laid out, whether or not it has rows yet.
     */
    private fun startMain(): StartActivity =
        Robolectric.buildActivity(StartActivity::class.java).setup().get().also { waitFor("visit list") { rows(it) != null } }

    private fun recycler(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recycler)

    /** The rows shown, or null while the list is not laid out. */
    private fun rows(activity: Activity): List<VisitRowView>? = recycler(activity)?.takeIf { it.isLaidOut }?.let { r ->
        (0 until r.childCount).map { r.getChildAt(it) as VisitRowView }
    }

    private fun waitForRows(activity: Activity, count: Int): List<VisitRowView> {
        // Requires the exact count and a RecyclerView that has stopped animating, so rows are
        // never read mid-change. The message is built when the wait starts, so on a timeout it
        // lists the rows that were shown at that moment.
        waitFor("$count rows (shown: ${rows(activity)?.map { it.texts() }})") { rows(activity)?.size == count && !recycler(activity).isAnimating }
        return rows(activity)!!
    }

    /**
     * Uses the app's own date pattern, so the expected texts match what the rows display.
     */
    private fun fmt(activity: Activity, d: LocalDate) = d.format(DateTimeFormatter.ofPattern(activity.getString(R.string.date_pattern_no_ending)))

    private fun VisitRowView.texts() = listOf(
        entryStampView.entryDate.text.toString(), exitStampView.exitDate.text.toString(),
        binding.visitDuration.text.toString(), if (visitTitle.visibility == View.VISIBLE) visitTitle.text.toString() else ""
    )

    /**
     * Collects the text of every visible TextView in a view tree, depth first, skipping hidden
     * branches. This is how snackbar, action-mode and message texts are found anywhere in the
     * window.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The dashboard's count of authorized days, read as displayed text; it is 90 with no visits.
     */
    private fun authorizedDays(activity: Activity) = activity.findViewById<TextView>(R.id.authorized_days).text.toString()

    /** Opens VisitDataActivity from the intent the main screen started for a result. */
    private fun openStarted(main: StartActivity): Pair<Intent, VisitDataActivity> {
        // Takes the next intent started for a result and fails unless it targets
        // VisitDataActivity.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(VisitDataActivity::class.java.name, started.intent.component!!.className)
        val screen = Robolectric.buildActivity(VisitDataActivity::class.java, started.intent).setup().get()
        // Gives the new screen 500 ms of looper time to load the visit it was handed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return started.intent to screen
    }


    /** Presses OK and hands the result back to the main screen as Android would. */
    private fun pressOk(main: StartActivity, request: Intent, screen: VisitDataActivity) {
        screen.findViewById<View>(R.id.ok_button).performClick()
        assertTrue(screen.isFinishing)
        // Delivers the finished screen's result code and data to StartActivity, together with the
        // original request intent, the way Android would.
        shadowOf(main).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    private fun snackbarAction(activity: Activity) =
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action)

    // ---------------------------------------------------------------- jobs

    @Test
    fun recordVisitsFromTheFab() {
        val main = startMain()
        // No visits yet, so the full 90 days are authorized.
        waitFor("dashboard") { authorizedDays(main) == "90" }

        main.findViewById<View>(R.id.fab).performClick()
        var (request, screen) = openStarted(main)
        // The first tap sets the entry and the second sets the exit. From 20 to 10 days ago counts
        // both ends, so the stay is 11 days.
        tapDay(screen, today.minusDays(20))
        tapDay(screen, today.minusDays(10))
        assertEquals(fmt(screen, today.minusDays(20)), screen.findViewById<TextView>(R.id.entry_date).text.toString())
        assertEquals("11", screen.findViewById<TextView>(R.id.duration_value).text.toString())
        screen.findViewById<TextView>(R.id.visit_title_edit).setText("Rome")
        pressOk(main, request, screen)

        var rows = waitForRows(main, 1)
        assertEquals(listOf(fmt(main, today.minusDays(20)), fmt(main, today.minusDays(10)), "11 days", "Rome"), rows[0].texts())
        // 90 − 11 = 79 days left after the Rome visit.
        waitFor("dashboard") { authorizedDays(main) == "79" }

        // A second visit, after a mistake: an entry before the first visit leaves OK disabled,
        // and so does a range that encloses the first visit.
        main.findViewById<View>(R.id.fab).performClick()
        openStarted(main).let { request = it.first; screen = it.second }
        val ok = screen.findViewById<View>(R.id.ok_button)
        // An entry 25 days ago falls before the first visit's entry (20 days ago). With an exit 3
        // days ago, the range would enclose that visit (20 to 10), so OK stays disabled.
        tapDay(screen, today.minusDays(25))
        assertFalse(ok.isEnabled)
        tapDay(screen, today.minusDays(3))
        assertFalse(ok.isEnabled)
        // This tap leaves a stay from 4 to 3 days ago, clear of the first visit, as the second row
        // later shows; OK becomes enabled.
        tapDay(screen, today.minusDays(4))
        assertTrue(ok.isEnabled)
        pressOk(main, request, screen)
        waitForRows(main, 2)

        // A third visit, entry only: unfinished.
        main.findViewById<View>(R.id.fab).performClick()
        openStarted(main).let { request = it.first; screen = it.second }
        // Only an entry is set: it is stored with a null endDate and shown with the unfinished
        // text. From 1 day ago to today counts as 2 days.
        tapDay(screen, today.minusDays(1))
        pressOk(main, request, screen)

        rows = waitForRows(main, 3)
        // The list shows the newest visit first, so the unfinished visit is rows[0].
        assertEquals(listOf(fmt(main, today.minusDays(1)), main.getString(R.string.unfinished_date), "2 days", ""), rows[0].texts())
        assertEquals(listOf(fmt(main, today.minusDays(4)), fmt(main, today.minusDays(3)), "2 days", ""), rows[1].texts())
        val stored = bg { db.visitDao().fetchVisitsAsc(prefs.userId, today.minusDays(179)) }
        // Compared in the order fetchVisitsAsc returns, which puts the open visit first.
        assertEquals(listOf(null, today.minusDays(10), today.minusDays(3)), stored.map { it.endDate })
        assertTrue(stored.all { it.userId == prefs.userId })
        // The open visit changes the count, but the test only checks that it moved off 79.
        waitFor("dashboard with the open visit") { authorizedDays(main) != "79" }
    }

    @Test
    fun editedVisitChangesInPlace() {
        // Saved before the activity starts, so the first load already holds both visits.
        save(Visit(startDate = today.minusDays(40), endDate = today.minusDays(30), title = "Rome"),
            Visit(startDate = today.minusDays(9), endDate = today.minusDays(5), title = "Oslo"))
        val main = startMain()
        val rows = waitForRows(main, 2)

        // rows[1] is the older Rome visit, since the newest comes first.
        rows[1].performClick()
        val (request, screen) = openStarted(main)
        assertEquals(fmt(screen, today.minusDays(40)), screen.findViewById<TextView>(R.id.entry_date).text.toString())
        assertEquals(fmt(screen, today.minusDays(30)), screen.findViewById<TextView>(R.id.exit_date).text.toString())
        val title = screen.findViewById<TextView>(R.id.visit_title_edit)
        // The title arrives after the screen loads the visit, so it is waited for before being
        // overwritten.
        waitFor("title") { title.text.toString() == "Rome" }
        // The new range from 42 to 33 days ago counts both ends, giving 10 days.
        tapDay(screen, today.minusDays(42))
        tapDay(screen, today.minusDays(33))
        title.text = "Milan"
        pressOk(main, request, screen)

        waitFor("edited row") { rows(main)?.getOrNull(1)?.texts()?.last() == "Milan" }
        assertEquals(listOf(fmt(main, today.minusDays(42)), fmt(main, today.minusDays(33)), "10 days", "Milan"), waitForRows(main, 2)[1].texts())
        // Still two rows in the table: the edit replaced the visit and did not add a new one.
        assertEquals(2, rowCount())
    }

    @Test
    fun rowEndedBeforeThePeriodCannotBeOpened() {
        // A future trip moves the control date to its end, so the period no longer holds the
        // old visit, which the list still shows.
        payPremium()
        // Premium and the switch together allow future trips.
        prefs.futureTripsSwitch = true
        save(Visit(startDate = today.minusDays(160), endDate = today.minusDays(150)),
            Visit(startDate = today.plusDays(30), isFutureStart = true, endDate = today.plusDays(40), isFutureEnd = true))
        val main = startMain()
        // controlDate is stored as an epoch day, here the day the trip ends 40 days ahead.
        waitFor("control date at the trip's end") { prefs.controlDate == today.plusDays(40).toEpochDay() }
        val rows = waitForRows(main, 2)

        // rows[1] is the visit from 160 to 150 days ago, below the trip. Clicking it must start no
        // activity and show the forbidden-edit message.
        rows[1].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)
        assertTrue(texts(main.window.decorView).contains(main.getString(R.string.forbidden_edit_message)))

        rows[0].performClick()
        // nextStartedActivityForResult consumed nothing on the earlier click, so this intent comes
        // from the trip row.
        assertEquals(VisitDataActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun deleteWithUndoThenForGood() {
        save(Visit(startDate = today.minusDays(60), endDate = today.minusDays(50)),
            Visit(startDate = today.minusDays(30), endDate = today.minusDays(25)),
            Visit(startDate = today.minusDays(9), endDate = today.minusDays(5)))
        val main = startMain()
        var rows = waitForRows(main, 3)

        // Selects the newest (9 to 5 days ago) and the oldest (60 to 50) visits, leaving the
        // middle one from 30 to 25 days ago.
        rows[0].performLongClick()
        rows[2].performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(main.window.decorView).contains("2 selected"))
        main.window.decorView.findViewById<View>(R.id.action_remove).performClick()
        rows = waitForRows(main, 1)
        assertEquals(fmt(main, today.minusDays(30)), rows[0].entryStampView.entryDate.text.toString())
        assertTrue(texts(main.window.decorView).contains("2 visits deleted"))

        // Undo brings both rows back, in the list and in the table.
        snackbarAction(main).performClick()
        waitForRows(main, 3)
        assertEquals(3, rowCount())

        waitForRows(main, 3)[1].performLongClick()
        main.window.decorView.findViewById<View>(R.id.action_remove).performClick()
        waitForRows(main, 2)
        // 15 s of looper time lets the snackbar expire without undo; waitFor then polls until the
        // table holds only 2 rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitFor("deleted for good") { rowCount() == 2 }
        assertEquals(2, waitForRows(main, 2).size)
    }

    @Test
    fun confirmArrivedFutureDatesWithUndo() {
        // The second visit keeps both future flags although its dates, 6 to 1 days ago, have
        // passed.
        save(Visit(startDate = today.minusDays(30), endDate = today.minusDays(20)),
            Visit(startDate = today.minusDays(6), isFutureStart = true, endDate = today.minusDays(1), isFutureEnd = true))
        val main = startMain()
        val rows = waitForRows(main, 2)

        // Only a visit whose future date has come offers Confirm.
        rows[1].performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.window.decorView.findViewById<View>(R.id.action_confirm)?.isShown ?: false)
        rows[0].performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Once rows[0], the trip whose dates have arrived, is long-clicked, Confirm clears both of
        // its future flags.
        main.window.decorView.findViewById<View>(R.id.action_confirm).performClick()

        // One (isFutureStart, isFutureEnd) pair for each stored visit, in fetch order; the past
        // visit comes first.
        fun flags() = bg { db.visitDao().fetchVisitsAsc(prefs.userId, today.minusDays(179)) }.map { it.isFutureStart to it.isFutureEnd }
        waitFor("confirmed") { flags() == listOf(false to false, false to false) }
        assertTrue(texts(main.window.decorView).contains("1 date confirmed"))

        snackbarAction(main).performClick()
        // Undo restores only the trip's two flags, leaving the past visit as it was.
        waitFor("restored") { flags() == listOf(false to false, true to true) }
    }
}
