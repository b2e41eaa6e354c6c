/*
 * Drives StartActivity under Robolectric to check the first-use tutorials, each a TutorialDialog
 * found by its fragment tag. The helpers alternate short real sleeps with advancing the main
 * looper, because a tutorial appears only after background data arrives and posted delays run. The
 * first test walks every tutorial in turn and checks that pressing its button sets the matching
 * Prefs flag and removes the dialog. The second test checks that Back or leaving the screen closes
 * a tutorial without setting its flag, so it shows again on the next start, and that once recorded
 * it never returns.
 */
package com.talrario.ui.start

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.core.view.GravityCompat
import com.talrario.R
import com.talrario.data.Prefs
import com.talrario.data.entity.Visit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TutorialsTest {

    /**
     * A getter, so each read asks Koin for the Prefs it holds at that moment.
     */
    private val prefs get() = GlobalContext.get().get<Prefs>()

    /**
     * Runs the main-looper tasks due within the next ms of simulated time, delayed posts included.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The tutorial with this tag once it shows, waiting for background data and posted delays. */
    private fun StartActivity.awaitTutorial(tag: String): TutorialDialog {
        // Each round sleeps 20 ms of real time so background threads can deliver, then runs 100 ms
        // of looper time so their posted work reaches the UI. That is at most about 2 s real and
        // 10 s simulated before the failure below.
        repeat(100) {
            (supportFragmentManager.findFragmentByTag(tag) as TutorialDialog?)?.let { return it }
            Thread.sleep(20)
            idle(100)
        }
        throw AssertionError("$tag not shown")
    }

    /**
     * Gives null once the dialog has been dismissed, which the tests use to check that it closed.
     */
    private fun StartActivity.tutorial(tag: String) = supportFragmentManager.findFragmentByTag(tag)

    private fun TutorialDialog.message() =
        requireDialog().findViewById<TextView>(R.id.tutorial_message).text.toString()

    private fun TutorialDialog.clickButton() {
        requireDialog().findViewById<Button>(R.id.btn_got_it).performClick()
        // Lets the dismissal and its fragment removal run before the caller checks Prefs or looks
        // up the tag.
        idle(100)
    }

    private fun StartActivity.openDrawer() {
        // Opens without animation, so one short idle is enough for the drawer's tutorials to be
        // triggered.
        binding.drawerLayout.openDrawer(GravityCompat.START, false)
        idle(100)
    }

    @Test
    fun eachTutorialShowsOnFirstUseAndItsButtonRecordsIt() {
        // setup() brings the activity to resumed and visible before any tutorial is awaited.
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()

        // Stamps with no visits: the list header
        val empty = activity.awaitTutorial("tut_empty")
        assertTrue(empty.requireDialog().isShowing)
        assertEquals(activity.getString(R.string.onboarding_empty_visits), empty.message())
        // The button both records the tutorial and dismisses it; both effects are checked below.
        empty.clickButton()
        assertTrue(prefs.tutorialShownVisitsEmpty)
        assertNull(activity.tutorial("tut_empty"))

        // Drawer: the autostamps switch, then the autobackup switch
        activity.openDrawer()
        // The autobackup tutorial is looked for only after the autostamps one is recorded.
        activity.awaitTutorial("tut_autostamps").clickButton()
        assertTrue(prefs.tutorialShownAutostamps)
        val backup = activity.awaitTutorial("tut_autobackup")
        assertEquals(activity.getString(R.string.onboarding_autobackup), backup.message())
        backup.clickButton()
        assertTrue(prefs.tutorialShownAutobackup)
        activity.binding.drawerLayout.closeDrawer(GravityCompat.START, false)

        // Planner with a day coming back: its first row
        activity.viewModel.saveVisit(Visit(startDate = LocalDate.now().minusDays(60), endDate = LocalDate.now().minusDays(50), title = "Rome"))
        repeat(50) { Thread.sleep(20); idle(100) }
        // Tabs are picked by Page ordinal, so the tab order must match the order of the enum.
        activity.binding.tabs.getTabAt(Page.PLANNER.ordinal)!!.select()
        activity.awaitTutorial("tut_planner").clickButton()
        assertTrue(prefs.tutorialShownPlanner)
        activity.binding.tabs.getTabAt(Page.STAMPS.ordinal)!!.select()

        // An unfinished visit: its exit stamp
        activity.viewModel.saveVisit(Visit(startDate = LocalDate.now().minusDays(5), endDate = null, title = "Paris"))
        val unfinished = activity.awaitTutorial("tut_unfinished")
        assertEquals(activity.getString(R.string.onboarding_unfinished_visit), unfinished.message())
        unfinished.clickButton()
        assertTrue(prefs.tutorialShownVisitsUnfinished)
    }

    @Test
    fun tutorialClosedByBackOrLeavingComesBackAndOnceRecordedNever() {
        // The controller is kept so that this same activity can later be paused, stopped and
        // destroyed.
        var controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        // Back closes it without recording
        @Suppress("DEPRECATION")
        controller.get().awaitTutorial("tut_empty").requireDialog().onBackPressed()
        idle(100)
        assertNull(controller.get().tutorial("tut_empty"))
        assertFalse(prefs.tutorialShownVisitsEmpty)

        // Leaving the screen closes the drawer's one without recording
        controller.get().openDrawer()
        controller.get().awaitTutorial("tut_autostamps")
        // Pause, then stop, in the order Android uses when the screen is left.
        controller.pause().stop()
        idle(100)
        assertNull(controller.get().tutorial("tut_autostamps"))
        assertFalse(prefs.tutorialShownAutostamps)
        // Destroyed so that the next buildActivity is a fresh start that reads the flags again.
        controller.destroy()

        // Next start: shown again; its button records it
        controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        controller.get().awaitTutorial("tut_empty").clickButton()
        controller.get().openDrawer()
        controller.get().awaitTutorial("tut_autostamps").clickButton()
        controller.get().awaitTutorial("tut_autobackup").clickButton()
        controller.pause().stop().destroy()

        // Then never again
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // Fixed idles replace awaitTutorial here because the expected outcome is that nothing
        // appears: 1.5 s of simulated time before and after opening the drawer, then every tag
        // must still be absent.
        idle(1500)
        activity.openDrawer()
        idle(1500)
        assertNull(activity.tutorial("tut_empty"))
        assertNull(activity.tutorial("tut_autostamps"))
        assertNull(activity.tutorial("tut_autobackup"))
    }
}
