/*
 * Checks switching the app language from the main screen and how LocaleManager orders and resolves
 * languages. pick follows the UI path: it opens the drawer, taps the language row, builds
 * LanguageActivity from the captured request, taps the row with the wanted label and feeds the
 * result back to StartActivity, which must then be recreated. Setup stores English and marks
 * tutorials as shown; teardown stores the JVM's starting language again and resets the default
 * Locale, since a chosen language persists beyond the test.
 */
package com.talrario.ui.localization

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrario.R
import com.talrario.data.Prefs
import com.talrario.ui.start.StartActivity
import com.talrario.utils.LocaleManager
import com.talrario.utils.LocaleManager.SupportedLanguages
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LanguageTest {

    /**
     * Captured when the test instance is built, before any test changes the language.
     */
    private val jvmLocale = Locale.getDefault()
    /**
     * Resolved from Koin on each access.
     */
    private val prefs get() = GlobalContext.get().get<Prefs>()

    @Before
    fun noTutorials() {
        LocaleManager.persistLanguage("en")
        prefs.tutorialShownVisitsEmpty = true
        prefs.tutorialShownAutostamps = true
        prefs.tutorialShownAutobackup = true
    }

    @After
    fun restoreLocale() {
        LocaleManager.persistLanguage(jvmLocale.language)
        Locale.setDefault(jvmLocale)
    }

    /** Taps the drawer's language row, the language's row in LanguageActivity, and hands the result back. */
    private fun pick(main: ActivityController<StartActivity>, language: String): StartActivity {
        val start = main.get()
        // The toolbar's home item opens the drawer holding the language row.
        shadowOf(start).clickMenuItem(android.R.id.home)
        start.findViewById<View>(R.id.language_text).performClick()
        // The activity must have been started for a result; the captured request carries the
        // intent used to build the picker.
        val request = shadowOf(start).nextStartedActivityForResult
        assertEquals(LanguageActivity::class.java.name, request.intent.component!!.className)
        val picker = Robolectric.buildActivity(LanguageActivity::class.java, request.intent).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.list)
        // RecyclerView creates rows only once measured and laid out; a fixed 480 px width and up
        // to 4000 px height let all rows bind at once, so childCount counts every language.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 480, list.measuredHeight)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(12, rows.size)
        // Labels are compared trimmed; first() throws if no row carries the label.
        rows.first { it.findViewById<TextView>(R.id.language_text).text.trim() == language }.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Hands the picker's result code and intent to StartActivity as if the picker had
        // returned.
        shadowOf(start).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The old instance must be destroyed, i.e. the screen recreated.
        assertTrue(start.isDestroyed)
        // The controller is expected to hand back the recreated instance, which the assertions
        // that follow read.
        return main.get()
    }

    @Test
    fun pickingGermanThenArabicRecreatesTheMainScreenInThatLanguage() {
        val main = Robolectric.buildActivity(StartActivity::class.java).setup()
        var start = pick(main, "Deutsch")
        assertEquals("de", start.resources.configuration.locales[0].language)
        // German is laid out left to right.
        assertEquals(View.LAYOUT_DIRECTION_LTR, start.window.decorView.layoutDirection)
        assertEquals("Deutsch", start.findViewById<TextView>(R.id.language_text).text)
        // No German strings exist: the English ones show.
        assertEquals("App language", start.getString(R.string.app_language_label))

        start = pick(main, "العربية")
        assertEquals("ar", start.resources.configuration.locales[0].language)
        // Arabic switches the layout to right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, start.window.decorView.layoutDirection)
        assertEquals("ar", LocaleManager.getLanguage())
    }

    @Test
    fun currentLanguageFirstThenTheOthersSorted() {
        LocaleManager.persistLanguage("de")
        // The stored code "de" maps to the A_GROUP_DE entry.
        assertEquals(SupportedLanguages.Schengen.A_GROUP_DE, LocaleManager.getCurrentLanguage())
        val others = SupportedLanguages.available()
        // available() leaves out the current language, so it holds one fewer than all Schengen
        // entries.
        assertEquals(SupportedLanguages.Schengen.values().size - 1, others.size)
        assertTrue(others.none { it.value == "de" })
        // The rest are ordered by enum constant name.
        assertEquals(others.map { (it as Enum<*>).name }.sorted(), others.map { (it as Enum<*>).name })

        // A language the app doesn't offer counts as English.
        LocaleManager.persistLanguage("xx")
        // The unknown code "xx" resolves to A_GROUP_DEFAULT.
        assertEquals(SupportedLanguages.Schengen.A_GROUP_DEFAULT, LocaleManager.getCurrentLanguage())
    }
}
