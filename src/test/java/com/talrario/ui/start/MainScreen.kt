package com.talrario.ui.start

import android.os.Looper
import com.talrario.data.DataRepository
import com.talrario.data.Prefs
import com.talrario.data.entity.Visit
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import java.time.Duration

/** The main screen as the launcher reaches it, with the default profile selected and tutorials marked shown. */
internal fun startMainScreen(): StartActivity {
    val prefs = GlobalContext.get().get<Prefs>()
    prefs.tutorialShownVisitsEmpty = true
    prefs.tutorialShownVisitsUnfinished = true
    prefs.tutorialShownPlanner = true
    prefs.tutorialShownAutostamps = true
    prefs.tutorialShownAutobackup = true
    val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
    idle { prefs.userId > 0 }
    return activity
}

/** Stores visits (days before today; null: unfinished) for the selected profile, as the app's repository does. */
internal fun saveVisits(vararg daysAgo: Pair<Long, Long?>) {
    val repo = GlobalContext.get().get<DataRepository>()
    val today = LocalDate.now()
    Thread {
        daysAgo.forEach { (start, end) -> repo.saveVisit(Visit(startDate = today.minusDays(start), endDate = end?.let { today.minusDays(it) })) }
    }.apply { start(); join() }
    idle()
}

/** Runs the main looper (animations, delayed posts, Room's deliveries) for about 3 s, or until done holds (at most about 10 s of real time). */
internal fun idle(done: (() -> Boolean)? = null) {
    val end = System.currentTimeMillis() + 10_000
    var rounds = 0
    while (if (done == null) rounds++ < 30 else !done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** Checks once the screen has caught up with the background work: retries [check] while idling, then lets its failure stand. */
internal fun eventually(check: () -> Unit) {
    idle { runCatching(check).isSuccess }
    check()
}
