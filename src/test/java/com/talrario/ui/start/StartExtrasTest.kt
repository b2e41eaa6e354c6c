/*
 * Checks features of the start screen outside the dashboard: the tell-a-friend share, back
 * handling with the drawer open, the info screen reached from the drawer, and a picked image
 * becoming the drawer header. NATIVE graphics mode gives real bitmaps, so PNG compression and
 * decoding, pixel reads and drawing the window behave as on a device. Each test builds
 * StartActivity and drains the main looper before interacting.
 */
package com.talrario.ui.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import com.talrario.R
import com.talrario.ui.Constants
import com.talrario.ui.InfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExtrasTest {

    /**
     * With the default of 0, this runs only tasks already due, without advancing virtual time.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun start(): StartActivity = Robolectric.buildActivity(StartActivity::class.java).setup().get().also { idle() }

    @Test
    fun tellAFriendSharesTheInvitationWithTheStoreLink() {
        val activity = start()
        // Invokes the toolbar item as if it were selected, without opening the menu.
        activity.binding.mainToolbar.menu.performIdentifierAction(R.id.action_tell_friend, 0)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.action_tell_friend), chooser.getStringExtra(Intent.EXTRA_TITLE))
        // The deprecated overload is used to unwrap the intent inside the chooser.
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(activity.getString(R.string.invite_friend_title), share.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(activity.getString(R.string.invite_friend_text)))
        // The store link must appear exactly once in the shared text.
        assertEquals(1, Regex("play\\.google\\.com/store/apps/details\\?id=").findAll(text).count())
    }

    @Test
    fun backClosesTheOpenDrawerThenLeavesTheScreen() {
        val activity = start()
        val drawer = activity.binding.drawerLayout
        drawer.openDrawer(GravityCompat.START, false)
        idle()
        // With the drawer open, back closes it rather than finishing the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        // the drawer slides shut as the screen is drawn
        val screen = activity.window.decorView
        val frame = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
        // Advances 50 ms and redraws the window 20 times, so the closing drawer runs through about
        // one second of frames.
        repeat(20) { idle(50); screen.draw(frame) }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        // With the drawer closed, a second back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun drawerInfoOpensInfoScreen() {
        val activity = start()
        // Robolectric runs no drawer animation, so the drawer is opened without one
        activity.binding.drawerLayout.openDrawer(GravityCompat.START, false)
        idle()
        activity.binding.navigation.findViewById<TextView>(R.id.info_title).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(InfoActivity::class.java.name, started.component!!.className)
        val info = Robolectric.buildActivity(InfoActivity::class.java, started).setup().get()
        assertEquals(info.getString(R.string.info), info.title.toString())
        // The info screen's content is expected to be a single TextView as the first child of the
        // content frame.
        val content = info.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals(info.getString(R.string.info_text), content.text.toString())
    }

    @Test
    fun pickedImageBecomesTheDrawerHeaderBackground() {
        val activity = start()
        // A 6×4 solid red image. Its uneven size lets the checks below confirm that the header
        // keeps the picked dimensions.
        val picked = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val png = ByteArrayOutputStream().also { picked.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://media/picked/1")
        // Registers the PNG bytes, so opening this URI through the content resolver returns them.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))

        // Delivers the picker's result directly, without running any picker.
        shadowOf(activity).callOnActivityResult(Constants.REQUEST_CODE_PICK_IMAGE, Activity.RESULT_OK, Intent().setData(uri))

        val header = (activity.findViewById<ImageView>(R.id.img_header_bg).drawable as BitmapDrawable).bitmap
        assertEquals(6, header.width)
        assertEquals(4, header.height)
        // An interior pixel must still be red after the image is decoded into the header.
        assertEquals(Color.RED, header.getPixel(2, 2))
    }
}
