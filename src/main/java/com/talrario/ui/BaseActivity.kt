/*
 * Gives activities the locale from LocaleManager: the base context is replaced by the localised
 * one before the activity attaches it.
 */
package com.talrario.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Build

import androidx.appcompat.app.AppCompatActivity

import com.talrario.utils.LocaleManager

abstract class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(LocaleManager.setLocale(context))
    }

    override fun applyOverrideConfiguration(cfgOverride: Configuration?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The getter is read only for its effect, and only on API 21 to 25. Its value is
            // discarded.
            resources
        }

        super.applyOverrideConfiguration(cfgOverride)
    }
}
