/*
 * Runs the cellular autostamp flow through Robolectric the way a device would. setNetwork writes a
 * country and operator into the TelephonyManager of every tracked context. networkChange sends the
 * service-state broadcast, fires the AutostampsService alarm the receiver set and runs the service
 * it starts. The tests then check visits in Room and the country and flags in Prefs. Each activity
 * and service created is added to contexts, so all of them report the same network.
 */
package com.talrario.autostamps.cellular

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.talrario.R
import com.talrario.data.Prefs
import com.talrario.data.VisitsDatabase
import com.talrario.data.dao.VisitDao
import com.talrario.data.entity.StampType
import com.talrario.data.entity.Visit
import com.talrario.ui.start.StartActivity
import com.talrario.ui.view.VisitRowView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class AutostampsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Taken from Koin in setUp rather than at construction.
     */
    private lateinit var prefs: Prefs
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val today = LocalDate.now()

    @Before
    fun setUp() {
        prefs = GlobalContext.get().get()
        // Every tutorial is marked shown before any activity starts.
        prefs.tutorialShownVisitsEmpty = true
        prefs.tutorialShownVisitsUnfinished = true
        prefs.tutorialShownPlanner = true
        prefs.tutorialShownAutostamps = true
        prefs.tutorialShownAutobackup = true
    }

    /** Room refuses the main thread. */
    private fun <T> db(work: VisitDao.() -> T): T =
        Executors.newSingleThreadExecutor().submit(Callable { VisitsDatabase.getInstance(app).visitDao().work() }).get()

    /**
     * Reads the current user's visits from the past 365 days.
     */
    private fun visits(): List<Visit> = db { fetchVisitsAsc(prefs.userId, today.minusDays(365)) }

    /** Contexts whose TelephonyManager reports the network (each context has its own under Robolectric). */
    private val contexts = mutableListOf<Context>(app)

    private fun setNetwork(country: String, operator: String) = contexts.forEach {
        shadowOf(it.getSystemService(TelephonyManager::class.java)).apply {
            setNetworkCountryIso(country)
            setNetworkOperator(operator)
        }
    }

    /** Starts AutostampsService as Android does with [intent] and waits for its work. */
    private fun runService(intent: Intent) {
        // create() runs only onCreate; the start command is delivered separately below.
        val controller = Robolectric.buildService(AutostampsService::class.java, intent).create()
        // in the foreground, with the small icon Android requires of its notification
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification.smallIcon)
        // The new service is tracked, then the network on the app's own context (contexts[0]) is
        // copied to every context, so the service reads the same country and operator.
        contexts += controller.get()
        setNetwork(contexts[0].getSystemService(TelephonyManager::class.java).networkCountryIso,
            contexts[0].getSystemService(TelephonyManager::class.java).networkOperator)
        controller.startCommand(0, 1)
        // Idles only the IntentService worker thread that handles the intent, then the main
        // looper, so that work and anything it posts to the main thread both finish.
        ShadowLooper.getAllLoopers().filter { it.thread.name == "IntentService[AutostampsService]" }
            .forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The phone reaches a network of [country]: the SERVICE_STATE broadcast, then the alarm the receiver set, if any; false if none. */
    private fun networkChange(country: String, operator: String = "00000"): Boolean {
        setNetwork(country, operator)
        app.sendBroadcast(Intent(CellNetworkStateReceiver.ACTION_SERVICE_STATE))
        shadowOf(Looper.getMainLooper()).idle()
        // Picks the first scheduled alarm whose PendingIntent targets AutostampsService. If there
        // is none, the receiver scheduled nothing and false is returned.
        val alarm = alarms.scheduledAlarms.firstOrNull { alarm ->
            alarm.operation?.let { shadowOf(it).savedIntent.component?.className } == AutostampsService::class.java.name
        } ?: return false
        // The trigger must lie 1,740,000 to 1,800,000 ms ahead. The lower bound allows for time
        // spent since the alarm was set.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 29 * 60_000L..30 * 60_000L)
        alarms.fireAlarm(alarm)
        // Takes the intent that the fired alarm started, so the service runs with exactly that
        // intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(AutostampsService::class.java.name, started.component!!.className)
        runService(started)
        return true
    }

    private fun startActivity(): StartActivity {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        contexts += activity
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        return activity
    }

    private fun tapSwitch(activity: StartActivity) {
        activity.findViewById<SwitchCompat>(R.id.autostamps_switch).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Autostamps on, with [country] stored as the switch would store it. */
    private fun switchedOnIn(country: String?) {
        prefs.autostampsSwitch = true
        prefs.isoCountryCode = country
    }

    private fun save(visit: Visit) = db { insertVisit(visit.copy(userId = prefs.userId)) }

    private fun rows(view: View): List<VisitRowView> = when (view) {
        is VisitRowView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun awaitRow(activity: StartActivity, check: (VisitRowView) -> Boolean): VisitRowView {
        // Up to 300 tries, each adding 50 ms of looper time, gives 15 s of virtual time and at
        // least 3 s of real sleep before the row counts as missing.
        repeat(300) {
            // RecyclerView's change animation runs on frames: let the clock move
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rows(activity.window.decorView).firstOrNull(check)?.let { return it }
            // Real time lets work on other threads post its results to the main looper.
            Thread.sleep(10)
        }
        throw AssertionError("no such row in the list")
    }

    @Test
    fun switchOnInSerbiaThenEnterGermanyAndLeave() {
        val activity = startActivity()
        // The network is set before the tap, so the switch stores this country.
        setNetwork("rs", "22001")
        tapSwitch(activity)
        assertTrue(prefs.autostampsSwitch)
        assertEquals("rs", prefs.isoCountryCode)

        // Entering de from rs opens one visit today. Its entry stamp is AUTO and its crossing
        // point is the operator code.
        assertTrue(networkChange("de", "26201"))
        val entered = visits().single()
        assertEquals(today, entered.startDate)
        assertNull(entered.endDate)
        assertEquals(StampType.AUTO, entered.entryStampType)
        assertEquals("26201", entered.entryCrossingPointId)
        assertEquals("de", prefs.isoCountryCode)
        assertEquals(app.getString(R.string.new_autostamp_entry),
            notifications.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Waits until the list's row shows the entry stamp's indicator.
        awaitRow(activity) { it.entryStampView.binding.stampIndicator.visibility == View.VISIBLE }

        // Returning to rs closes that same visit today, stamping the exit with the rs operator.
        assertTrue(networkChange("rs", "22001"))
        val left = visits().single()
        assertEquals(entered.id, left.id)
        assertEquals(today, left.endDate)
        assertEquals(StampType.AUTO, left.exitStampType)
        assertEquals("22001", left.exitCrossingPointId)
        assertEquals("rs", prefs.isoCountryCode)
        assertEquals(app.getString(R.string.new_autostamp_exit),
            notifications.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // the list shows the visit closed today (the row's change animation redraws the exit stamp
        // without its stamp type, so its AUTO mark is not looked for)
        val exit = today.format(DateTimeFormatter.ofPattern(app.getString(R.string.date_pattern_no_ending)))
        awaitRow(activity) { it.exitStampView.binding.exitDate.text.toString() == exit }
    }

    @Test
    fun noStoredCountryRecordsNothing() {
        // With an empty stored country the receiver sets no alarm. Running the service directly
        // still records nothing and leaves the country empty.
        switchedOnIn("")
        assertFalse(networkChange("de"))
        runService(Intent(app, AutostampsService::class.java))
        assertTrue(visits().isEmpty())
        assertEquals("", prefs.isoCountryCode)
    }

    @Test
    fun sameSideOfTheBorderOnlyStoresTheCountry() {
        switchedOnIn("de")
        // The service runs for de to fr, yet records no visit and posts no notification. It only
        // stores fr and leaves countryChangeInProgress false.
        assertTrue(networkChange("fr"))
        assertTrue(visits().isEmpty())
        assertNull(notifications.getNotification(0))
        assertEquals("fr", prefs.isoCountryCode)
        assertFalse(prefs.countryChangeInProgress)
    }

    @Test
    fun entryWhileAVisitIsOpenAddsNone() {
        // An open visit from 3 days back stays the only visit, still unended, after entering de
        // from rs.
        save(Visit(startDate = today.minusDays(3), title = "open"))
        switchedOnIn("rs")
        assertTrue(networkChange("de"))
        assertEquals(listOf("open"), visits().map { it.title })
        assertNull(visits().single().endDate)
        assertNull(notifications.getNotification(0))
        assertEquals("de", prefs.isoCountryCode)
    }

    @Test
    fun exitWithNoOpenVisitChangesNone() {
        // A visit already closed 5 days back keeps that end and gets no exit stamp type when rs is
        // reached from de.
        save(Visit(startDate = today.minusDays(9), endDate = today.minusDays(5)))
        switchedOnIn("de")
        assertTrue(networkChange("rs"))
        assertEquals(listOf(today.minusDays(5) to null), visits().map { it.endDate to it.exitStampType })
        assertNull(notifications.getNotification(0))
        assertEquals("rs", prefs.isoCountryCode)
    }

    @Test
    fun switchOffStopsRecording() {
        switchedOnIn("rs")
        // The flag is set first, to show that switching off clears it.
        prefs.countryChangeInProgress = true
        val activity = startActivity()
        // Tapping the switch while it is on turns it off, empties the stored country and clears
        // the change flag.
        tapSwitch(activity)
        assertFalse(prefs.autostampsSwitch)
        assertEquals("", prefs.isoCountryCode)
        assertFalse(prefs.countryChangeInProgress)
        // With the switch off, the receiver sets no alarm.
        assertFalse(networkChange("de"))
        // Even with a country restored, a service run records nothing and leaves that country in
        // place.
        prefs.isoCountryCode = "rs"
        runService(Intent(app, AutostampsService::class.java))
        assertTrue(visits().isEmpty())
        assertEquals("rs", prefs.isoCountryCode)
    }
}
