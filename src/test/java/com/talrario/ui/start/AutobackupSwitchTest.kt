/*
 * Covers the main screen's autobackup switch. When unpaid it is locked. When paid, a sign-in that
 * fails resets the switch, and one that succeeds schedules periodic work. A local SheetsServer
 * provides the API root for each test and is stopped afterwards. The sign-in screen never runs:
 * the test removes the started-for-result intent and delivers a cancelled result or an OK result
 * carrying an account. It then idles the main looper and checks the switch, Prefs, the snackbar,
 * the permission request and the WorkManager state of the unique work "periodicBackup".
 */
package com.talrario.ui.start

import android.Manifest
import android.accounts.Account
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.sheets.SheetsServer
import com.talrario.R
import com.talrario.autobackup.SheetsAPIClient
import com.talrario.data.Prefs
import com.talrario.payPremium
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AutobackupSwitchTest {

    private lateinit var prefs: Prefs
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, and
     * tearDown stops it.
     */
    private val server = SheetsServer()

    @Before
    fun setUp() {
        // Set before any activity is built, so any Sheets client the screen creates points at the
        // local server.
        SheetsAPIClient.rootUrl = server.rootUrl
        prefs = GlobalContext.get().get()
        prefs.tutorialShownVisitsEmpty = true
        prefs.tutorialShownVisitsUnfinished = true
        prefs.tutorialShownPlanner = true
        prefs.tutorialShownAutostamps = true
        prefs.tutorialShownAutobackup = true
    }

    @After
    fun tearDown() = server.stop()

    private fun StartActivity.switch() = findViewById<SwitchCompat>(R.id.autobackup_switch)

    /**
     * Returns the state of every WorkInfo under the unique name. An empty list means the work was
     * never enqueued. get() blocks on the future.
     */
    private fun backupWork(activity: Activity) =
        WorkManager.getInstance(activity).getWorkInfosForUniqueWork("periodicBackup").get().map { it.state }

    @Test
    fun lockedUnpaid() {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertFalse(activity.switch().isEnabled)
        assertFalse(activity.switch().isChecked)
    }

    @Test
    fun signInSchedulesTheWeeklyBackupAndSwitchingOffCancelsIt() {
        payPremium()
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertTrue(activity.switch().isEnabled)

        // cancelled sign-in: the switch goes back off
        activity.switch().performClick()
        var signIn = shadowOf(activity).nextStartedActivityForResult
        // A cancelled result with no data is what the screen gets when sign-in is abandoned.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
        // A single assertion fails if either the view or the stored preference is still on.
        assertFalse(activity.switch().isChecked || prefs.autoBackupSwitch)
        assertEquals(activity.getString(R.string.sign_in_error_message),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        // A cancelled sign-in must leave nothing scheduled.
        assertEquals(emptyList<WorkInfo.State>(), backupWork(activity))

        // signed in: account shown, GET_ACCOUNTS asked, the weekly work enqueued
        activity.switch().performClick()
        signIn = shadowOf(activity).nextStartedActivityForResult
        val account = GoogleSignInAccount.fromAccount(Account("anna@example.com", "com.google"))
        // The OK result carries the account as an extra under this key. The checks below depend on
        // the screen reading it from there.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        ShadowLooper.idleMainLooper()
        assertTrue(activity.switch().isChecked && prefs.autoBackupSwitch)
        val shownAccount = activity.findViewById<TextView>(R.id.bkp_account)
        assertEquals(View.VISIBLE to "anna@example.com", shownAccount.visibility to shownAccount.text.toString())
        // lastRequestedPermission records only the most recent requestPermissions call. The list
        // must hold exactly GET_ACCOUNTS.
        assertEquals(listOf(Manifest.permission.GET_ACCOUNTS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // There is exactly one entry for the unique name, and it is in the ENQUEUED state.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), backupWork(activity))

        // switched off: the work is cancelled
        activity.switch().performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(prefs.autoBackupSwitch)
        // The cancelled work stays listed with state CANCELLED, so this is not an empty list as
        // after the failed sign-in.
        assertEquals(listOf(WorkInfo.State.CANCELLED), backupWork(activity))
    }
}
