/*
 * Checks the planner tab. It covers the row naming the day when all days come back and its
 * tooltip, the placeholder when there is nothing to plan, the tab's badge, and the unfinished-stay
 * message that replaces the rows. Visits are stored with the shared saveVisits helper on a screen
 * from startMainScreen. Assertions that depend on background work are retried through eventually.
 */
package com.talrario.ui.start

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.talrario.R
import com.talrario.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class PlannerTest {

    /**
     * Like the dashboard helper, but the texts are trimmed, so padded labels compare equal.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString()?.trim())

    private fun StartActivity.openPlanner(): RecyclerView {
        // The tab index is the ordinal of Page.PLANNER, so this depends on the tabs following the
        // Page order.
        findViewById<TabLayout>(R.id.tabs).getTabAt(Page.PLANNER.ordinal)!!.view.performClick()
        idle()
        return findViewById(R.id.planner_view)
    }

    /** The planner's own placeholder (the Stamps page has one with the same id). */
    private fun StartActivity.plannerPlaceholder(): TextView =
        (findViewById<View>(R.id.planner_view).parent as View).findViewById(R.id.empty_placeholder)

    /**
     * Formats a day relative to today. The default pattern is the one the row uses.
     */
    private fun date(daysFromToday: Long, pattern: String = "dd.MM.yyyy") =
        LocalDate.now().plusDays(daysFromToday).format(DateTimeFormatter.ofPattern(pattern))

    @Test
    fun plannerListsTheDayDaysComeBackAndItsTooltip() {
        val screen = startMainScreen()
        // 86 days used, ended 15 days ago: 4 left; entering on day 76 from now all 90 are allowed
        saveVisits(100L to 15L)
        val list = screen.openPlanner()

        // The row's texts in order are the date, the used days, and the allowance.
        eventually { assertEquals(listOf(date(76), "+ 86 days", "90 days allowed"), texts(list.findViewHolderForAdapterPosition(0)!!.itemView)) }
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.planned_recharge_date_hint).visibility)

        row.findViewById<View>(R.id.planned_recharge_date_container).performClick()
        idle()
        // The tooltip opens in its own window, outside the activity's view tree.
        // WindowManagerGlobal's private mViews holds the root view of every attached window, so
        // reflection lists them all.
        @Suppress("UNCHECKED_CAST")
        val windows = WindowManagerGlobal::class.java.getDeclaredField("mViews")
            .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>
        // The expected tooltip names day 76, day 80 and the 4 remaining days.
        val tooltip = screen.getString(R.string.planner_tooltip_recharge_date, date(76), date(80), "4 days")
        assertTrue(windows.any { tooltip in texts(it) })
    }

    @Test
    fun placeholderWithoutPlanThenRowsAndABadgeThatOpeningTheTabClears() {
        val prefs = GlobalContext.get().get<Prefs>()
        val screen = startMainScreen()
        val placeholder = screen.plannerPlaceholder()
        val tab = screen.findViewById<TabLayout>(R.id.tabs).getTabAt(Page.PLANNER.ordinal)!!
        eventually { assertEquals(View.VISIBLE, placeholder.visibility) }
        assertEquals(screen.getString(R.string.planner_placeholder), placeholder.text.toString())
        // assertNotEquals(true, …) passes whether the badge is missing or hidden.
        assertNotEquals(true, tab.badge?.isVisible)

        // A finished stay from 20 to 10 days ago gives the planner a row and should raise the
        // badge.
        saveVisits(20L to 10L)
        eventually {
            assertEquals(View.GONE, placeholder.visibility)
            assertEquals(1, screen.findViewById<RecyclerView>(R.id.planner_view).adapter!!.itemCount)
            assertEquals(true, tab.badge?.isVisible)
        }

        screen.openPlanner()
        // Opening the tab hides the badge and clears plannerDataUpdated in Prefs.
        assertEquals(false, tab.badge?.isVisible)
        assertEquals(false, prefs.plannerDataUpdated)
    }

    @Test
    fun unfinishedStayShowsTheLastAllowedDayInsteadOfRows() {
        val screen = startMainScreen()
        // inside since 5 days ago: 6 days used, the 90th is 84 days from today
        saveVisits(5L to null)
        val list = screen.openPlanner()
        val placeholder = screen.plannerPlaceholder()
        // The message names the 90th allowed day, 84 days from today, in a long date pattern. At
        // the same time the list is empty and the placeholder is shown.
        eventually { assertEquals(screen.getString(R.string.forbidden_stay, date(84, "d MMMM yyyy")), placeholder.text.toString()) }
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, placeholder.visibility)
    }
}
