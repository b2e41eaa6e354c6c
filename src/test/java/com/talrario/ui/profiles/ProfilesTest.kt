/*
 * Drives profile management in the main screen's drawer: adding by typing into the blank last row,
 * renaming, selecting, deleting with a snackbar undo, and the unique-name rule. db runs a query on
 * a new single-thread executor and blocks for its result, and settle alternates sleeps with looper
 * idling so background writes and Room's LiveData reach the UI. stored flattens the profile table
 * to strings, with "*" before the selected profile and "~" after one marked deleted by the user,
 * so each assertion shows selection and deletion state together.
 */
package com.talrario.ui.profiles

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.R.id.snackbar_action
import com.talrario.R
import com.talrario.data.Prefs
import com.talrario.data.VisitsDatabase
import com.talrario.data.entity.Userprofile
import com.talrario.data.entity.Visit
import com.talrario.ui.start.StartActivity
import com.talrario.utils.NameValidator
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {

    private val prefs get() = GlobalContext.get().get<Prefs>()

    @Before
    fun noTutorials() {
        prefs.tutorialShownVisitsEmpty = true
        prefs.tutorialShownVisitsUnfinished = true
        prefs.tutorialShownAutostamps = true
        prefs.tutorialShownAutobackup = true
        prefs.tutorialShownPlanner = true
    }

    /**
     * The query runs off the main thread and get() blocks until it returns, rethrowing a failure
     * wrapped in an ExecutionException.
     */
    private fun <T> db(query: (VisitsDatabase) -> T): T = Executors.newSingleThreadExecutor()
        .submit(Callable { query(VisitsDatabase.getInstance(RuntimeEnvironment.getApplication())) }).get()

    /** Lets the background writes land and Room's LiveData reach the drawer. */
    private fun settle() = repeat(15) {
        // 15 rounds give 300 ms of real sleep and 750 ms of looper time.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * For example a selected profile Anna marked deleted reads "*Anna~".
     */
    private fun stored() = db { it.userprofileDao().fetchUserprofilesAsc() }
        .map { (if (it.isSelected) "*" else "") + it.name + (if (it.isDeletedByUser) "~" else "") }

    /** Starts the main screen, opens the drawer by the toolbar's home button, then the profile list. */
    private fun openProfiles(): StartActivity {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        settle()
        shadowOf(activity).clickMenuItem(android.R.id.home)
        // The dropdown in the opened drawer reveals the profile list.
        activity.findViewById<View>(R.id.profile_dropdown).performClick()
        settle()
        return activity
    }

    private fun row(activity: StartActivity, index: Int) =
        activity.findViewById<RecyclerView>(R.id.profiles_view).findViewHolderForAdapterPosition(index)!!.itemView

    /**
     * Reads only the first two rows.
     */
    private fun names(activity: StartActivity) = (0..1).map { row(activity, it).findViewById<TextView>(R.id.profile_edit).text.toString() }

    private fun header(activity: StartActivity) = activity.findViewById<TextView>(R.id.profile_name).text.toString()

    /** Types into a row's name field and leaves it, by the keyboard's done key or by clearing focus. */
    private fun type(activity: StartActivity, index: Int, name: String, doneKey: Boolean = false) {
        val field = row(activity, index).findViewById<ProfileEditText>(R.id.profile_edit)
        // Focus first, so leaving the field afterwards is a real focus change.
        field.requestFocus()
        field.setText(name)
        // The done key goes through an input connection, as a soft keyboard sends it.
        if (doneKey) field.onCreateInputConnection(EditorInfo())!!.performEditorAction(EditorInfo.IME_ACTION_DONE)
        else field.clearFocus()
        settle()
    }

    private fun shows(activity: StartActivity, text: String): Boolean {
        // A match must be shown, which needs every ancestor visible, and have exactly this text;
        // children are searched recursively.
        fun find(view: View): Boolean = view.isShown && (view is TextView && view.text.toString() == text ||
                view is android.view.ViewGroup && (0 until view.childCount).any { find(view.getChildAt(it)) })
        return find(activity.findViewById(R.id.pager))
    }

    @Test
    fun addRenameSelectAndDeleteProfilesFromTheDrawer() {
        // A visit for profile 1 is inserted before the screen starts, so its visibility tells
        // which profile the pages show.
        db { it.visitDao().insertVisit(Visit(startDate = LocalDate.now().minusDays(9), endDate = LocalDate.now().minusDays(5), title = "Rome", userId = 1)) }
        var activity = openProfiles()
        assertEquals(listOf("Default", ""), names(activity))

        // A name another profile has, entered with the done key, becomes "Default(1)" and is selected.
        type(activity, 1, "Default", doneKey = true)
        assertEquals(listOf("Default", "*Default(1)"), stored())
        assertEquals("Default(1)", header(activity))
        // The new profile has no visits, so "Rome" is not on screen.
        assertEquals(false, shows(activity, "Rome"))

        type(activity, 1, "Anna")
        type(activity, 0, "   ")
        // A blank name leaves "Default" as it was, and the rename keeps Anna selected.
        assertEquals(listOf("Default", "*Anna"), stored())
        assertEquals(listOf("Default", "Anna"), names(activity))

        row(activity, 0).findViewById<View>(R.id.profile_select).performClick()
        settle()
        assertEquals("Default", header(activity))
        // Selecting profile 1 again brings its visit back.
        assertEquals(true, shows(activity, "Rome"))

        row(activity, 1).findViewById<View>(R.id.profile_action).performClick()
        settle()
        // The deleted row leaves the list at once, before the snackbar is dismissed.
        assertEquals(listOf("Default", ""), names(activity))
        activity.snackbar!!.view.findViewById<View>(snackbar_action).performClick()
        settle()
        assertEquals(listOf("Default", "Anna"), names(activity))

        row(activity, 1).findViewById<View>(R.id.profile_action).performClick()
        settle()
        // Dismissing without undo makes the deletion final.
        activity.snackbar!!.dismiss()
        settle()
        // Only "Default" is left, now selected.
        assertEquals(listOf("*Default"), stored())

        activity = openProfiles()
        // Reopening rebuilds the list from the database, with the blank row after it.
        assertEquals(listOf("Default", ""), names(activity))
        assertEquals("Default", header(activity))
    }

    @Test
    fun deletingTheSelectedProfileSelectsTheBlankRowAsDefaultAndUndoRestoresIt() {
        var activity = openProfiles()
        type(activity, 1, "Anna")
        row(activity, 0).findViewById<View>(R.id.profile_action).performClick()
        settle()
        // Row 0 is now Anna, the selected profile.
        row(activity, 0).findViewById<View>(R.id.profile_action).performClick()
        settle()
        assertEquals(listOf("Default", ""), names(activity))
        // The unselected "Default" was deleted for good when the second snackbar replaced the first.
        assertEquals(listOf("*Anna~", "*Default"), stored())
        assertEquals("Default", header(activity))

        activity.snackbar!!.view.findViewById<View>(snackbar_action).performClick()
        settle()
        assertEquals(listOf("*Anna", ""), stored())
        activity = openProfiles()
        assertEquals(listOf("Anna", ""), names(activity))
        assertEquals("Anna", header(activity))
    }

    @Test
    fun undoKeepsAProfileAddedWhileTheSnackbarShowed() {
        val activity = openProfiles()
        type(activity, 1, "Anna")
        row(activity, 0).findViewById<View>(R.id.profile_action).performClick()
        settle()
        type(activity, 1, "Carl")
        // Undo while "Carl" has just been added during the snackbar.
        activity.snackbar!!.view.findViewById<View>(snackbar_action).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.profiles_view)
        // Three rows right after the undo click and again after settling.
        assertEquals(3, list.adapter!!.itemCount)
        settle()
        // Default comes back unselected and Carl stays selected.
        assertEquals(listOf("Default", "Anna", "*Carl"), stored())
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun uniqueNamesCountUpFromTheBareName() {
        val names = arrayListOf("Anna", "Anna(1)", "Ben")
        // Anna and Anna(1) are taken, so Anna(2) is the first free number.
        assertEquals("Anna(2)", NameValidator.getUniqueUserName("Anna", names))
        // A numbered input counts up from its bare name, giving Anna(2) rather than Anna(1)(1).
        assertEquals("Anna(2)", NameValidator.getUniqueUserName("Anna(1)", names))
        // A free name comes back unchanged.
        assertEquals("Carl", NameValidator.getUniqueUserName("Carl", names))
    }
}
