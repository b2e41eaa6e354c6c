/*
 * Drives the app's launch path under Robolectric with the manifest's application and its Koin
 * graph. The first test checks what application start-up stored and scheduled, lets
 * SplashActivity's timed hand-off start StartActivity, and checks the start screen once its
 * default profile has loaded. The second test fills the app's database on background threads, runs
 * SplashActivity.CleanWorker by hand with WorkerParameters built from the app's WorkManager, and
 * checks which visits and profiles are left. waitFor advances the main looper in 20 ms steps and
 * sleeps between checks, so background work and the UI updates it posts can both finish.
 */
package com.talrario.ui

import android.app.AlarmManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.google.android.material.tabs.TabLayout
import com.talrario.R
import com.talrario.data.Prefs
import com.talrario.data.VisitsDatabase
import com.talrario.data.entity.Userprofile
import com.talrario.data.entity.Visit
import com.talrario.ui.Constants.PRESERVATION_TIME
import com.talrario.ui.start.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the main looper's shadow afresh.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Up to 300 rounds, about 6 s of looper time; a condition still false then fails with an
        // AssertionError naming what was awaited.
        repeat(300) {
            looper.idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("no $what")
    }

    @Test
    fun launcherShowsTheStartScreenWithTheDefaultProfileSelected() {
        val prefs: Prefs = GlobalContext.get().get()
        // App.onCreate: the install date and the daily alarm aimed at the midnight receiver
        assertEquals(LocalDate.now().toEpochDay(), prefs.installDate)
        // Peeks at the next scheduled alarm without consuming it; !! fails the test when none was
        // scheduled.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        // The PendingIntent's saved intent names its target, which must be the midnight broadcast
        // receiver.
        assertEquals(StartActivity.MidnightReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // Set before StartActivity is built, so that screen starts with this tutorial flag already
        // on.
        prefs.tutorialShownVisitsEmpty = true

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The manifest's launcher entry point is SplashActivity.
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Nothing is started after 400 ms of looper time but StartActivity is after 500, so the
        // hand-off fires in between.
        looper.idleFor(Duration.ofMillis(400))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        looper.idleFor(Duration.ofMillis(100))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(StartActivity::class.java.name, next.component!!.className)
        // The splash finishes itself once it has handed over.
        assertTrue(splash.isFinishing)

        val start = Robolectric.buildActivity(StartActivity::class.java, next).setup().get()
        val profileName = start.findViewById<TextView>(R.id.profile_name)
        // The header shows the default profile only after the profile has loaded; a positive
        // userId afterwards shows its id was stored.
        waitFor("default profile") { profileName.text == app.getString(R.string.default_profile) }
        assertTrue(prefs.userId > 0)
        assertEquals(View.VISIBLE, start.findViewById<View>(R.id.dashboard).visibility)
        val tabs = start.findViewById<TabLayout>(R.id.tabs)
        // Exactly two tabs, in this order.
        assertEquals(
            listOf(app.getString(R.string.stamps), app.getString(R.string.planner)),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        )
    }

    @Test
    fun cleanWorkerRemovesOrphansAndOldVisitsAndKeepsCurrentOnes() {
        val db = VisitsDatabase.getInstance(app)
        val today = LocalDate.now()
        val current = Visit(startDate = today.minusDays(20), endDate = today.minusDays(10), userId = 10)
        // Ends exactly PRESERVATION_TIME days ago, the oldest end the cleaner must keep; old ends
        // one day earlier and must go.
        val lastKept = Visit(startDate = today.minusDays(PRESERVATION_TIME + 5), endDate = today.minusDays(PRESERVATION_TIME), userId = 10)
        // No end date: an ongoing visit, kept however long ago it began.
        val open = Visit(startDate = today.minusDays(3), userId = 10)
        val old = Visit(startDate = today.minusDays(PRESERVATION_TIME + 9), endDate = today.minusDays(PRESERVATION_TIME + 1), userId = 10)
        // userId 99 has no profile, which makes this visit an orphan.
        val orphan = Visit(startDate = today.minusDays(30), endDate = today.minusDays(25), userId = 99)
        // Database calls run on a separate thread that is joined, keeping them off the main thread
        // the test runs on.
        thread {
            db.userprofileDao().insertUserprofiles(listOf(Userprofile(10, "Anna", true), Userprofile(11, "Ben", false)))
            listOf(current, lastKept, open, old, orphan).forEach { db.visitDao().insertVisit(it) }
            // the default profile, written when the database is created, has no visits either
            repeat(300) { if (db.userprofileDao().fetchUserprofilesAsc().size < 3) Thread.sleep(10) }
        }.join()

        // run by hand, as WorkManager would, with the parts of the app's WorkManager
        val wm = WorkManagerImpl.getInstance(app)
        // Arguments in order: a fresh work id, empty input, no tags, default runtime extras, run
        // attempt 0, then the app WorkManager's executors, worker factory and progress and
        // foreground updaters.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor)
        )
        var result: ListenableWorker.Result? = null
        // doWork runs on its own thread and the join waits for its result.
        thread { result = SplashActivity.CleanWorker(app, params).doWork() }.join()
        assertEquals(ListenableWorker.Result.success(), result)

        var visits = listOf<Visit>()
        var profiles = listOf<Userprofile>()
        thread {
            // LocalDate.MIN as the lower bound returns every visit of a profile; userId 99 is
            // queried as well to show the orphan is gone.
            visits = db.visitDao().fetchVisitsAsc(10, LocalDate.MIN) + db.visitDao().fetchVisitsAsc(99, LocalDate.MIN)
            profiles = db.userprofileDao().fetchUserprofilesAsc()
        }.join()
        // Compared as a set of start dates, so the order the DAO returns does not matter.
        assertEquals(setOf(current.startDate, lastKept.startDate, open.startDate), visits.map { it.startDate }.toSet())
        // a profile with no visits is an orphan too (UserprofileDao.cleanupOrphans)
        assertEquals(listOf("Anna"), profiles.map { it.name })
    }
}
