/*
 * Keeps the app's chosen language in Prefs and applies it to a Context as a Locale. It also lists
 * the languages shown to the user. The stored code is the shared state: getLanguage reads it,
 * persistLanguage writes it, and the SupportedLanguages lookups compare enum values against it.
 * setLocale and setNewLocale both persist the code before building the localized Context. Callers
 * should therefore use the Context they return, because on newer API levels the original is left
 * unchanged.
 */
package com.talrario.utils

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.annotation.DrawableRes
import com.talrario.R
import com.talrario.data.Prefs
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Locale

object LocaleManager : KoinComponent {

    /**
     * Koin's inject is lazy, so Koin must be started before the first method here reads or writes
     * the language.
     */
    private val prefs: Prefs by inject()

    interface SupportedLanguages {
        companion object {

            /**
             * Only Schengen entries are searched, and the first one whose code matches wins. An
             * unknown or unset code falls back to English.
             */
            fun current(): SupportedLanguages {
                for (language in SupportedLanguages.Schengen.values()) {
                    if (language.value == getLanguage()) {
                        return language
                    }
                }

                return SupportedLanguages.Schengen.A_GROUP_DEFAULT
            }

            /**
             * Drops the entry matching the stored code and sorts the rest by enum name, not by
             * description. For example, A_GROUP_AR-style names mean the group prefix decides the
             * order.
             */
            fun available(): List<SupportedLanguages> {
                return SupportedLanguages.Schengen.values().filter {
                    it.value != getLanguage()
                }.sortedBy { it.name }
            }
        }

        val value: String
        val description: String
        @get:DrawableRes
        val icon: Int

        // Nothing in LocaleManager reads this enum; current and available use only Schengen.
        enum class Ukraine(
            override val value: String,
            override val description: String,
            @DrawableRes override val icon: Int
        ) :
            SupportedLanguages {

            RU("ru", "Русский", R.drawable.ic_ru_24dp),
            HU("hu", "Magyar", R.drawable.ic_hu_24dp),
            PL("pl", "Polski", R.drawable.ic_pl_24dp),
            DEFAULT("en", "English", R.drawable.ic_en_24dp)
        }

        enum class Schengen(
            override val value: String,
            override val description: String,
            @DrawableRes override val icon: Int
        ) :
            SupportedLanguages {

            A_GROUP_DE("de", "Deutsch", R.drawable.ic_de_24dp),
            A_GROUP_ES("es", "Español", R.drawable.ic_es_24dp),
            A_GROUP_FR("fr", "Français", R.drawable.ic_fr_24dp),
            A_GROUP_HR("hr", "Hrvatski", R.drawable.ic_hr_24dp),
            A_GROUP_SQ("sq", "Shqip", R.drawable.ic_al_24dp),
            A_GROUP_TR("tr", "Türkçe", R.drawable.ic_tr_24dp),

            B_GROUP_MK("mk", "Македонски", R.drawable.ic_mk_24dp),
            B_GROUP_RU("ru", "Русский", R.drawable.ic_ru_24dp),
            B_GROUP_SR("sr", "Српски", R.drawable.ic_sr_24dp),
            B_GROUP_UK("uk", "Українська", R.drawable.ic_uk_24dp),

            C_GROUP_AR("ar", " العربية ", R.drawable.ic_ar_24dp),
            C_GROUP_KA("ka", "ქართული", R.drawable.ic_ka_24dp),

            A_GROUP_DEFAULT("en", "English", R.drawable.ic_en_24dp)
        }
    }

    @JvmStatic
    fun setLocale(context: Context): Context? {
        return setNewLocale(context, getLanguage())
    }

    fun setNewLocale(context: Context, language: String): Context? {

        // Persisting happens before the resources are updated, so the new code is already saved
        // even if building the Context fails.
        persistLanguage(language)
        return updateResources(context, language)
    }

    fun getCurrentLanguage(): LocaleManager.SupportedLanguages {
        return LocaleManager.SupportedLanguages.current()
    }

    fun getLanguage(): String {
        return prefs.language
    }

    fun persistLanguage(language: String) {
        prefs.language = language
    }

    fun updateResources(context: Context, language: String): Context {
        // Arabic gets the country MA, giving ar_MA. Every other code gets a locale with no
        // country.
        val locale =
            if (language == "ar")
                Locale(language, "MA")
            else
                Locale(language)
        // Changes the process-wide default Locale, so formatting outside this Context follows the
        // chosen language too.
        Locale.setDefault(locale)
        val res =
            context.resources
        val config = Configuration(res.configuration)
        // On API 17 and up, a new configuration Context is returned and the original resources are
        // left alone. Older versions mutate the shared Resources in place and return the same
        // context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale)
            return context.createConfigurationContext(config)
        } else {
            config.locale = locale
            res.updateConfiguration(config, res.displayMetrics)
        }
        return context
    }
}
