package com.talrario.ui.details

import android.os.Looper
import android.view.View
import com.talrario.R
import com.talrario.data.DataRepository
import com.talrario.data.Prefs
import com.talrario.data.entity.Visit
import com.talrario.ui.start.FutureTripsTest.Companion.tapDay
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
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class VisitDataActivityTest {

    private val prefs: Prefs get() = GlobalContext.get().get()
    private val repo: DataRepository get() = GlobalContext.get().get()
    private val today: LocalDate = LocalDate.now()

    @Before
    fun noTutorials() {
        prefs.tutorialShownVisitsEmpty = true
        prefs.tutorialShownVisitsUnfinished = true
        prefs.controlDate = today.toEpochDay() // as the main screen sets it on resume
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun save(visit: Visit) {
        var id: Int? = null
        waitFor("default profile") { thread { id = repo.fetchUserprofiles().firstOrNull()?.id }.join(); id != null }
        prefs.userId = id!!
        thread { repo.saveVisit(visit) }.join()
    }

    /** The new-visit screen, once the repository knows the latest visit. */
    private fun open(latest: Visit?): VisitDataActivity {
        latest?.let { l ->
            repo.refreshVisits(prefs.userId)
            repo.getLatestVisit().observeForever {}
            waitFor("latest visit") { repo.getLatestVisit().value?.startDate == l.startDate }
        }
        return Robolectric.buildActivity(VisitDataActivity::class.java, VisitDataActivity.newIntent(RuntimeEnvironment.getApplication()))
            .setup().get().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
    }


    /** Which of the given entry days (days ago) the OK button accepts, picked one at a time. */
    private fun allowedEntries(screen: VisitDataActivity, vararg daysAgo: Long): List<Long> = daysAgo.filter {
        tapDay(screen, today.minusDays(it))
        val enabled = screen.findViewById<View>(R.id.ok_button).isEnabled
        tapDay(screen, today.minusDays(it)) // completes a one-day range; the next tap starts anew
        enabled
    }

    @Test
    fun okAllowsOnlyEntriesAfterTheLatestVisit() {
        // No visit yet: OK before any day picked gives an entry on the control date.
        var screen = open(null)
        screen.findViewById<View>(R.id.ok_button).performClick()
        @Suppress("UNCHECKED_CAST")
        val range = shadowOf(screen).resultIntent.getSerializableExtra(VisitDataActivity.VISIT_RANGE) as Pair<LocalDate, LocalDate?>
        assertEquals(LocalDate.ofEpochDay(prefs.controlDate) to null, range)

        // A finished latest visit: its end day and later.
        val finished = Visit(startDate = today.minusDays(20), endDate = today.minusDays(10))
        save(finished)
        screen = open(finished)
        assertEquals(listOf(10L, 9L), allowedEntries(screen, 25, 10, 9))

        // An unfinished latest visit: not its entry day (the days after it are taken by it).
        val unfinished = Visit(startDate = today.minusDays(5))
        save(unfinished)
        screen = open(unfinished)
        assertEquals(emptyList<Long>(), allowedEntries(screen, 7, 5))
    }
}
