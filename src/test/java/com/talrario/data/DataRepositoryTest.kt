/*
 * Exercises DataRepository against an in-memory Room database and the shared Prefs, checking how
 * visits are saved, hidden, restored, relabelled and read per profile. setUp builds the database,
 * sets the control date to today, saves two profiles and selects profile 1, so every test starts
 * from the same state, and tearDown closes the database. Repository calls that hand work to its
 * executor are followed by drain before rows are read back, and LiveData results are pulled with
 * await, which runs the main looper.
 */
package com.talrario.data

import android.app.Application
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.room.Room
import com.jakewharton.threetenabp.AndroidThreeTen
import com.talrario.data.entity.StampType
import com.talrario.data.entity.Userprofile
import com.talrario.data.entity.Visit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.threeten.bp.LocalDate
import java.util.concurrent.ThreadPoolExecutor
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataRepositoryTest {

    private lateinit var db: VisitsDatabase
    private lateinit var prefs: Prefs
    private lateinit var repo: DataRepository
    private lateinit var today: LocalDate

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        AndroidThreeTen.init(app)
        today = LocalDate.now()
        // allowMainThreadQueries lets the repository's synchronous reads run directly on the test
        // thread.
        db = Room.inMemoryDatabaseBuilder(app, VisitsDatabase::class.java).allowMainThreadQueries().build()
        prefs = Prefs.getInstance(app)
        prefs.controlDate = today.toEpochDay()
        repo = DataRepository(db, prefs)
        repo.saveUserprofiles(listOf(Userprofile(1, "Anna", true), Userprofile(2, "Ben", false)))
        // The assertions below show that saveVisit takes its owner from prefs.userId, so visits
        // saved from here on belong to profile 1.
        prefs.userId = 1
    }

    @After
    fun tearDown() = db.close()

    /** Waits until the repository's background tasks are done. */
    private fun drain() {
        // The cast holds only while the repository's executor is a ThreadPoolExecutor, whose task
        // counters the loop reads.
        val executor = repo.executor as ThreadPoolExecutor
        // Polls every 5 ms until every task submitted so far has finished; the loop has no upper
        // bound.
        while (executor.completedTaskCount < executor.taskCount) Thread.sleep(5)
    }

    private fun <T> LiveData<T>.await(): T {
        // An empty permanent observer keeps the LiveData active, so it computes and holds a value.
        observeForever {}
        // Up to 500 rounds of idling the main looper and sleeping 10 ms; the first non-null value
        // is returned and none ends in an AssertionError.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            value?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no value")
    }

    /**
     * The window starts 179 days back, so it spans 180 days counting today.
     */
    private fun stored(userId: Int = 1) = repo.fetchActualVisitsOnDeviceByUserprofile(today.minusDays(179), userId)

    /**
     * Offsets count days before today, e.g. visit(20, 10) runs from today-20 to today-10.
     */
    private fun visit(startDaysAgo: Long, endDaysAgo: Long) =
        Visit(startDate = today.minusDays(startDaysAgo), endDate = today.minusDays(endDaysAgo))

    @Test
    fun savedVisitIsReadBackForItsProfileAndAnEditUpdatesIt() {
        // No drain follows this save, so the read relies on the save having landed when saveVisit
        // returns.
        repo.saveVisit(visit(20, 10).copy(title = "Rome"))
        val saved = stored().single()
        assertEquals(1, saved.userId)
        assertEquals("Rome", saved.title)

        // The copy keeps the saved id, so this save must change the existing row rather than add
        // one: stored() holds only the edited visit.
        repo.saveVisit(saved.copy(title = "Paris", endDate = today.minusDays(5)))
        assertEquals(listOf(saved.copy(title = "Paris", endDate = today.minusDays(5))), stored())
        repo.refreshVisits(1)
        // refreshVisits loads profile 1's visits into repo.visits, which await reads.
        assertEquals(listOf("Paris"), repo.visits.await().map { it.title })
    }

    @Test
    fun markedVisitsAreHiddenThenConfirmedDeleted() {
        repo.saveVisit(visit(20, 10))
        repo.saveVisit(visit(5, 3))
        val visits = stored()
        repo.deleteVisitsTemporary(visits)
        drain()
        // The marked rows drop out of reads while still in the table; the raw count below shows
        // confirmation removes them.
        assertEquals(emptyList<Visit>(), stored())

        repo.confirmVisitsDeletion(visits)
        drain()
        assertEquals(0, db.query("SELECT COUNT(*) FROM visits", null).use { it.moveToFirst(); it.getInt(0) })
    }

    @Test
    fun undoBringsMarkedVisitsBack() {
        repo.saveVisit(visit(20, 10))
        repo.saveVisit(visit(5, 3))
        val visits = stored()
        repo.deleteVisitsTemporary(visits)
        drain()
        repo.undoDeleteVisits(visits)
        drain()
        // Undo restores the rows equal in every field, ids included.
        assertEquals(visits, stored())
    }

    @Test
    fun futureLabelsAreRemovedRestoredAndFutureTripsCleared() {
        // A trip wholly ahead of today with both dates marked as future, and an ongoing one whose
        // future end came from an AUTO exit stamp.
        repo.saveVisit(Visit(startDate = today.plusDays(5), isFutureStart = true, endDate = today.plusDays(9), isFutureEnd = true))
        repo.saveVisit(Visit(startDate = today.minusDays(2), endDate = today.plusDays(3), isFutureEnd = true, exitStampType = StampType.AUTO))
        val future = stored()

        // Confirming takes the mark only off dates that have come; these are all still ahead.
        repo.removeFutureLabel(future)
        drain()
        assertEquals(future, stored())

        repo.restoreFutureLabel(future)
        drain()
        // Restoring changes nothing either, since no mark was taken off.
        assertEquals(future, stored())

        // The trip still ahead is dropped; the ongoing one is cut back to end today with a MANUAL
        // exit stamp.
        repo.deleteFutureVisits()
        drain()
        val left = stored().single()
        assertEquals(today, left.endDate)
        assertEquals(StampType.MANUAL, left.exitStampType)
    }

    @Test
    fun overstayVisitsComeFromTheDatabaseBeforeTheLatestVisitQueryDelivers() {
        repo.saveVisit(visit(100, 20))
        // getOverstayVisits suspends, so runBlocking waits for its list.
        assertEquals(stored(), runBlocking { repo.getOverstayVisits(1) })
    }

    @Test
    fun queriesKeepProfilesApart() {
        repo.saveVisit(visit(20, 10))
        // Selecting profile 2 makes the next two saves belong to it.
        prefs.userId = 2
        repo.saveVisit(visit(8, 1))
        repo.saveVisit(Visit(startDate = today.plusDays(3), endDate = today.plusDays(4)))

        assertEquals(listOf(today.minusDays(10)), stored(1).map { it.endDate })
        // Profile 2's visits come newest first.
        assertEquals(listOf(today.plusDays(4), today.minusDays(1)), stored(2).map { it.endDate })
        // fetchVisitsAsc takes no profile yet returns only profile 2's visits, the one now
        // selected, oldest first.
        assertEquals(listOf(today.minusDays(1), today.plusDays(4)), repo.fetchVisitsAsc().map { it.endDate })
        assertEquals(0, repo.fetchFutureVisitsCount(today, 1))
        // Only profile 2's visit starting three days ahead counts as future.
        assertEquals(1, repo.fetchFutureVisitsCount(today, 2))
        assertEquals(listOf("Anna", "Ben"), repo.fetchUserprofiles().map { it.name })
    }
}
