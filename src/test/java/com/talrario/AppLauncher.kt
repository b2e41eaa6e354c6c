/*
 * Launches the activity named by the package's launcher intent, lets the main looper run for 600
 * ms of virtual time, then launches the activity that the first one started. Only that second
 * activity's decor view is drawn to an ARGB bitmap and walked for its texts. If the first activity
 * starts nothing in those 600 ms, nextStartedActivity is null and the run fails.
 */
package com.talrario

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as Android does, from the manifest's launcher, under Robolectric; saves a PNG of the
 * screen it reaches (-Dscreen=FILE, default target/screen.png) and prints the screen's visible texts.
 * Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Runs the main-looper messages that come due within 600 ms, so a delayed start of the
        // next activity is recorded where nextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val screen = launch(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idle()

        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screen") ?: "target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${screen.javaClass.simpleName}, saved as ${file.absolutePath}:")
        printTexts(root)
    }

    /**
     * The intent must name its component. The class is loaded by that name and taken through
     * setup()'s lifecycle up to visible.
     */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree
        // prints nothing.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
