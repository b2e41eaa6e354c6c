/*
 * Checks the dashboard's day counter, its label, the explanation line and the inconsistent-trips
 * dialog for sets of stored visits. It uses the same-package helpers startMainScreen, saveVisits
 * and eventually. Each saveVisits pair gives start and end as days before today, and a null end is
 * an unfinished stay. Each assertion is retried inside eventually until the screen has processed
 * the stored visits.
 */
package com.talrario.ui.start

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talrario.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    /**
     * Collects depth-first the text of every TextView under a view. Views that are neither groups
     * nor TextViews contribute nothing.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    private fun StartActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun dashboardShowsAuthorizedDaysOfTheStoredVisits() {
        val screen = startMainScreen()
        // With no visits stored, all 90 days are shown.
        eventually { assertEquals("90", screen.text(R.id.authorized_days)) }

        // 89 days used in the 180-day period: one left, and none comes back during a stay from today
        saveVisits(89L to 1L)
        eventually {
            assertEquals("1", screen.text(R.id.authorized_days))
            assertEquals("day", screen.text(R.id.days_label).lowercase())
            assertEquals(View.GONE, screen.findViewById<View>(R.id.explanation_label).visibility)
        }
    }

    @Test
    fun explanationShowsWhenDaysComeBackDuringTheStay() {
        val screen = startMainScreen()
        // 79 days long ago: 11 remain today, but the old days leave the period while one stays on
        saveVisits(178L to 100L)
        eventually {
            assertEquals("90", screen.text(R.id.authorized_days))
            // The quantity 11 selects the plural form, and 11 is also the formatting argument.
            assertEquals(screen.resources.getQuantityString(R.plurals.explanation_string, 11, 11), screen.text(R.id.explanation_label))
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.explanation_label).visibility)
        }
    }

    @Test
    fun unfinishedStayPast90DaysShowsTheOverstay() {
        val screen = startMainScreen()
        // inside since 100 days ago, today included: 101 days, 11 too many
        saveVisits(100L to null)
        eventually {
            assertEquals("0", screen.text(R.id.authorized_days))
            assertEquals(screen.getString(R.string.overstay_string, "11 days"), screen.text(R.id.explanation_label))
        }
    }

    @Test
    fun impossibleVisitsShowTheInconsistentTripsDialog() {
        val screen = startMainScreen()
        // Two unfinished stays, begun 30 and 10 days ago, cannot both hold. The counter shows
        // "??", the horseshoe is hidden and the dialog is shown.
        saveVisits(30L to null, 10L to null)
        eventually { assertEquals("??", screen.text(R.id.authorized_days)) }
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.horseshoe).visibility)
        val dialog = ShadowDialog.getLatestDialog()!!
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog.window!!.decorView).contains(screen.getString(R.string.inconsistent_trips_title)))
    }
}
