/*
 * Checks the update prompt that StartActivity shows when Remote Config reports a newer
 * current_version. Each test puts a value in FirebaseRemoteConfig.serverValues, which a fetch
 * copies. The AlertDialogs that ShadowDialog has recorded count as prompts. The second test moves
 * the check time stored in Prefs back, to show that a resume repeats the check only after more
 * than a day has passed.
 */
package com.talrario.ui.start

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.talrario.data.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {

    /**
     * serverValues is static and outlives a test, so it is cleared to keep one test's version from
     * reaching the next.
     */
    @After
    fun clearServer() = FirebaseRemoteConfig.serverValues.clear()

    /**
     * getShownDialogs includes dismissed dialogs, so the count never drops; a count that stays the
     * same means no new prompt appeared.
     */
    private fun prompts() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()

    @Test
    fun newerVersionPromptsAndItsButtonOpensTheStore() {
        FirebaseRemoteConfig.serverValues["current_version"] = "2061009"
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // Runs what startup posted to the main looper, so the prompt exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()

        val prompt = prompts().single()
        assertTrue(prompt.isShowing)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button is expected to start an ACTION_VIEW intent for the store page of the
        // app's package.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.talrario", store.dataString)
    }

    @Test
    fun defaultsAskForNoUpdateAndTheCheckRunsAtMostOnceADay() {
        val controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        val prefs = GlobalContext.get().get<Prefs>()
        // With only the default values, startup shows no prompt.
        assertEquals(0, prompts().size)

        // The server now holds a newer version, but today's check is done: 23 hours pass
        FirebaseRemoteConfig.serverValues["current_version"] = "2061009"
        // Subtracting 23 h from the stored time acts as if 23 h had passed. That is less than a
        // day, so the resume does not check again and the new server value goes unseen.
        prefs.currentVersionNotificationTimestamp -= Duration.ofHours(23).toMillis()
        controller.pause().resume()
        assertEquals(0, prompts().size)

        // Two more hours
        prefs.currentVersionNotificationTimestamp -= Duration.ofHours(2).toMillis()
        // The total is now 25 h, more than a day, so this resume checks, finds the newer version
        // and prompts once.
        controller.pause().resume()
        assertEquals(1, prompts().size)
        prompts().single().dismiss()
        controller.pause().resume()
        // Still one after dismissing and resuming again: the check that just ran is not repeated.
        assertEquals(1, prompts().size)
    }
}
