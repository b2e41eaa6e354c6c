/*
 * Checks the drawer's future-trips switch and the calendar's handling of days past the period end.
 * When unpaid, the switch is locked, and a future day offers the purchase through a dialog. When
 * paid, two visits are added by tapping days in a real VisitDataActivity. The test then turns the
 * switch off, first cancelling the warning and then confirming it. Stored visits are read straight
 * from Room on a worker thread. The companion's tapDay is shared with ControlDateTest.
 */
package com.talrario.ui.start

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.talrario.R
import com.talrario.data.DataRepository
import com.talrario.data.Prefs
import com.talrario.data.VisitsDatabase
import com.talrario.data.entity.StampType
import com.talrario.data.entity.Visit
import com.talrario.payPremium
import com.talrario.ui.Constants
import com.talrario.ui.details.VisitDataActivity
import com.talrario.ui.purchase.PurchaseActivity
import com.talrario.ui.view.calendar.DatePickerController
import com.talrario.ui.view.calendar.DayPickerView
import com.talrario.ui.view.calendar.SimpleMonthView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit
import java.time.Duration
import kotlin.concurrent.thread

/** The future-trips switch in the drawer and the calendar's taps past the period end. */
@RunWith(RobolectricTestRunner::class)
class FutureTripsTest {

    private val prefs: Prefs get() = GlobalContext.get().get()
    private val today: LocalDate = LocalDate.now()

    @Before
    fun noTutorials() {
        prefs.tutorialShownVisitsEmpty = true
        prefs.tutorialShownVisitsUnfinished = true
        prefs.tutorialShownPlanner = true
    }

    @Test
    fun unpaidTheSwitchIsLockedAndAFutureDayOffersThePurchase() {
        val start = startScreen()
        val switch = start.findViewById<SwitchCompat>(R.id.future_visits_switch)
        assertFalse(switch.isEnabled)
        assertFalse(switch.isChecked)

        val visitData = openVisitData(start)
        // A day a month ahead is past the period end, so the unpaid calendar answers with a
        // dialog. Its positive button leads to the purchase screen.
        tapDay(visitData, today.plusMonths(1))
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val purchase = shadowOf(visitData).nextStartedActivityForResult
        assertEquals(PurchaseActivity::class.java.name, purchase.intent.component!!.className)
        // The purchase screen is started for a result under REQUEST_CODE_PURCHASE.
        assertEquals(Constants.REQUEST_CODE_PURCHASE, purchase.requestCode)
    }

    @Test
    fun paidFutureVisitsAreKeptUntilTheSwitchIsTurnedOffAndConfirmed() {
        payPremium()
        // Stored as off first, so the click below turns it on.
        prefs.futureTripsSwitch = false // turned off earlier by the user
        val start = startScreen()
        val switch = start.findViewById<SwitchCompat>(R.id.future_visits_switch)
        assertTrue(switch.isEnabled)
        switch.performClick()
        assertTrue(prefs.futureTripsSwitch)

        // one visit ending in the future, one starting in the future, both picked in the calendar
        addVisit(start, today.minusDays(5), today.plusDays(3))
        waitFor("the first visit") { stored().size == 1 }
        addVisit(start, today.plusDays(10), today.plusDays(15))
        waitFor("the second visit") { stored().size == 2 }
        // The visits are sorted by start date. The first starts in the past and ends in the
        // future, giving (false, true). The second lies wholly in the future, giving (true, true).
        assertEquals(listOf(false to true, true to true), stored().map { it.isFutureStart to it.isFutureEnd })

        // off: the warning; Cancel keeps the switch on and the visits
        switch.performClick()
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(switch.isChecked)
        assertTrue(prefs.futureTripsSwitch)
        assertEquals(2, stored().size)

        // off again, OK: the future visit is gone, the future end is capped at today
        switch.performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Waits until both the deletion and the preference change have happened, since they may
        // land at different times.
        waitFor("the future visits deleted") { stored().size == 1 && !prefs.futureTripsSwitch }
        val capped = stored().single()
        // The visit that overlapped today keeps its start. Its end is set to today, it loses the
        // future flag and gets a manual exit stamp.
        assertEquals(today.minusDays(5) to today, capped.startDate to capped.endDate)
        assertFalse(capped.isFutureEnd)
        assertEquals(StampType.MANUAL, capped.exitStampType)
        assertFalse(switch.isChecked)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("no $what")
    }

    /**
     * Runs the DAO query on a worker thread and joins it, since Room rejects main-thread queries
     * by default. It passes the current profile and a date one year back, and sorts the result by
     * start date.
     */
    private fun stored(): List<Visit> {
        var visits = listOf<Visit>()
        thread {
            visits = VisitsDatabase.getInstance(RuntimeEnvironment.getApplication()).visitDao()
                .fetchVisitsAsc(prefs.userId, today.minusYears(1)).sortedBy { it.startDate }
        }.join()
        return visits
    }

    private fun startScreen(): StartActivity {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // Waits for a profile id above zero before the test works with profile data.
        waitFor("the default profile") { prefs.userId > 0 }
        return start
    }

    private fun openVisitData(start: StartActivity): VisitDataActivity {
        start.findViewById<View>(R.id.fab).performClick()
        // Peeks rather than pops, so addVisit can later pop this same request and deliver the
        // visit screen's result to it.
        val intent = shadowOf(start).peekNextStartedActivityForResult().intent
        return Robolectric.buildActivity(VisitDataActivity::class.java, intent).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
    }

    private fun addVisit(start: StartActivity, entry: LocalDate, exit: LocalDate) {
        val visitData = openVisitData(start)
        tapDay(visitData, entry)
        tapDay(visitData, exit)
        // The OK button sets the visit screen's result intent, which is then delivered as the
        // result of the start screen's pending request.
        visitData.findViewById<View>(R.id.ok_button).performClick()
        val request = shadowOf(start).nextStartedActivityForResult
        shadowOf(start).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(visitData).resultIntent)
    }

    /**
     * Presses a button on the most recent dialog, which must be an AlertDialog or the cast fails,
     * then drains the looper so the click's effects run.
     */
    private fun clickDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /** Taps a day in the calendar of a screen that shows one (VisitDataActivity, ControlDateActivity). */
        fun tapDay(screen: Activity, day: LocalDate) {
            val calendar = screen.findViewById<DayPickerView>(R.id.calendar)
            // One adapter position per month from the first day of minDate's month. For example, a
            // minDate in March and a day in May give position 2. The screen must implement
            // DatePickerController.
            val position = ChronoUnit.MONTHS.between((screen as DatePickerController).minDate.withDayOfMonth(1), day.withDayOfMonth(1)).toInt()
            (calendar.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
            // Lets the scroll and layout settle so the month view at that position exists.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val month = calendar.layoutManager!!.findViewByPosition(position) as SimpleMonthView
            // Draws the month once into an offscreen bitmap, so the hit tests below run on a view
            // that has been drawn.
            month.draw(Canvas(Bitmap.createBitmap(month.width, month.height, Bitmap.Config.ARGB_8888)))
            // Scans a 4-pixel grid for the first point that maps to the day, then taps there with
            // a down event and an up event 50 ms apart.
            for (y in 0 until month.height step 4) for (x in 0 until month.width step 4) {
                if (month.getDayFromLocation(x.toFloat(), y.toFloat()) == day) {
                    val t = SystemClock.uptimeMillis()
                    month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
                    month.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0))
                    shadowOf(Looper.getMainLooper()).idle()
                    return
                }
            }
            // No grid point mapped to the day, so the tap fails the test.
            throw AssertionError("no cell for $day")
        }
    }
}
