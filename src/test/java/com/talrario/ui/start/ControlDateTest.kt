/*
 * Checks where the control date comes from and when it is reset. The control date is stored in
 * Prefs as an epoch day. Before each test, tutorials are marked shown, premium is paid, profile 1
 * is selected, and one past visit is saved on a background thread that is joined before the test
 * continues. The tests build StartActivity through a controller. They then feed results straight
 * into onActivityResult, send the scheduled alarm by hand, or pause and resume the screen, polling
 * with waitFor until the screen or Prefs catches up.
 */
package com.talrario.ui.start

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.talrario.R
import com.talrario.data.DataRepository
import com.talrario.data.Prefs
import com.talrario.data.entity.Visit
import com.talrario.payPremium
import com.talrario.ui.Constants
import com.talrario.ui.details.ControlDateActivity
import com.talrario.ui.details.VisitDataActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import java.time.Duration
import kotlin.concurrent.thread

/** The control date, picked in ControlDateActivity, clamped on resume and at midnight, following the visits. */
@RunWith(RobolectricTestRunner::class)
class ControlDateTest {

    /**
     * A getter, so each access fetches Prefs from the Koin context instead of holding one
     * reference.
     */
    private val prefs: Prefs get() = GlobalContext.get().get()
    private val today: LocalDate = LocalDate.now()

    @Before
    fun premiumWithOnePastVisit() {
        prefs.tutorialShownVisitsEmpty = true
        prefs.tutorialShownVisitsUnfinished = true
        prefs.tutorialShownPlanner = true
        payPremium() // turns future trips on
        val repo: DataRepository = GlobalContext.get().get()
        prefs.userId = 1
        // The visit runs from 100 to 60 days ago, which is 41 days counting both ends, so 90 − 41
        // = 49 days remain today.
        thread { repo.saveVisit(Visit(startDate = today.minusDays(100), endDate = today.minusDays(60))) }.join()
    }

    @Test
    fun thePickedDayBecomesTheControlDateAndTheScreenRecomputesAtIt() {
        val start = startScreen().get()
        waitFor("49 days at today") { text(start, R.id.authorized_days) == "49" }

        start.findViewById<View>(R.id.control_date).performClick()
        val request = shadowOf(start).nextStartedActivityForResult
        assertEquals(ControlDateActivity::class.java.name, request.intent.component!!.className)
        // The picker is built from the intent the start screen asked to start, so it sees that
        // screen's extras.
        val picker = Robolectric.buildActivity(ControlDateActivity::class.java, request.intent).setup().get()
        val picked = today.plusDays(60)
        FutureTripsTest.tapDay(picker, picked)
        picker.findViewById<View>(R.id.ok_button).performClick()
        // The picker's own result intent is delivered back to the start screen as the OK result of
        // its request.
        shadowOf(start).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)

        // 41 days used by then, and from then on 90 days in a row as the visit leaves the period
        waitFor("90 days at the picked day") { text(start, R.id.authorized_days) == "90" }
        assertEquals(picked.toEpochDay(), prefs.controlDate)
        assertEquals(format(picked, R.string.date_pattern_no_ending), text(start, R.id.control_date_text))
        assertEquals(View.VISIBLE, start.findViewById<View>(R.id.explanation_label).visibility)
        // The header is expected to name the period start, which is the picked day minus
        // CALCULATION_PERIOD_LENGTH days, formatted with the pattern that includes the ending.
        val periodStart = format(picked.minusDays(Constants.CALCULATION_PERIOD_LENGTH), R.string.date_pattern_with_ending)
        waitFor("the list header at the picked day") { text(start, R.id.trips_header).contains(periodStart) }
    }

    @Test
    fun controlDateReturnsToTodayOnResumeAndAtMidnight() {
        val screen = startScreen()
        // on resume: a past date returns to today, a future one stays while the feature is on
        screen.pause()
        prefs.controlDate = today.minusDays(3).toEpochDay()
        screen.resume()
        assertEquals(today.toEpochDay(), prefs.controlDate)
        screen.pause()
        prefs.controlDate = today.plusDays(5).toEpochDay()
        screen.resume()
        // The future date survives because payPremium turned future trips on in setup.
        assertEquals(today.plusDays(5).toEpochDay(), prefs.controlDate)

        // at midnight, as the alarm App set sends it: a past date returns to today ...
        val alarm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        prefs.controlDate = today.minusDays(1).toEpochDay()
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(today.toEpochDay(), prefs.controlDate)
        // ... and so does a future one with the feature off
        prefs.futureTripsSwitch = false
        prefs.controlDate = today.plusDays(5).toEpochDay()
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(today.toEpochDay(), prefs.controlDate)
    }

    @Test
    fun controlDateFollowsTheLatestVisitWhenVisitsChange() {
        val start = startScreen().get()
        start.findViewById<View>(R.id.fab).performClick()
        val request = shadowOf(start).nextStartedActivityForResult
        // Instead of running VisitDataActivity, the test builds the result it would return: a date
        // range from today+10 to today+15, the VISIT_ID extra set to -1, and a title.
        val result = Intent()
            .putExtra(VisitDataActivity.VISIT_RANGE, Pair(today.plusDays(10), today.plusDays(15)))
            .putExtra(VisitDataActivity.VISIT_ID, -1)
            .putExtra(VisitDataActivity.VISIT_TITLE, "Lisbon")
        shadowOf(start).receiveResult(request.intent, Activity.RESULT_OK, result)

        // The control date moves to the end of the latest visit, which is today+15.
        waitFor("the control date at the visit's end") { prefs.controlDate == today.plusDays(15).toEpochDay() }
        waitFor("the dashboard's date") { text(start, R.id.control_date_text) == format(today.plusDays(15), R.string.date_pattern_no_ending) }
    }

    /**
     * setup() runs the activity through resume. The looper is then advanced 500 ms so posted
     * startup work runs.
     */
    private fun startScreen(): ActivityController<StartActivity> =
        Robolectric.buildActivity(StartActivity::class.java).setup()
            .also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun format(date: LocalDate, pattern: Int) =
        date.format(DateTimeFormatter.ofPattern(RuntimeEnvironment.getApplication().getString(pattern)))

    /**
     * Polls up to 300 times. Each round advances the main looper 20 ms of virtual time, checks the
     * condition, then sleeps 10 ms of real time so background threads such as Room can progress.
     * It gives up after about 3 s of sleeping and fails, naming what was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("no $what")
    }
}
