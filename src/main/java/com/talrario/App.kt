/*
 * Sets up the process-wide application: it installs MultiDex, reapplies the app locale on
 * configuration changes, and in onCreate plants the reporting Timber tree, starts Koin, loads
 * ThreeTen time-zone data, saves the install date once and schedules a daily broadcast to
 * StartActivity.MidnightReceiver. Koin must start before prefs is first read, because the injected
 * property resolves lazily on access.
 */
package com.talrario

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.jakewharton.threetenabp.AndroidThreeTen
import com.talrario.data.Prefs
import com.talrario.di.appModule
import com.talrario.di.dataModule
import com.talrario.di.viewModelModule
import com.talrario.ui.start.StartActivity
import com.talrario.utils.LocaleManager
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.threeten.bp.LocalDate
import timber.log.Timber
import java.util.Calendar

open class App : MultiDexApplication() {

    private val prefs: Prefs by inject()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this)
    }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(ExceptionReportingTree())
        startKoin {
            androidContext(this@App)
            modules(listOf(appModule, viewModelModule, dataModule))
        }
        AndroidThreeTen.init(this, "TZDB.dat")

        // A value of zero or less means no install date was saved yet, so the epoch day is written
        // only on the first launch.
        if (prefs.installDate <= 0) {
            prefs.installDate = LocalDate.now().toEpochDay()
        }

        // schedule AlarmManager to start every day at midnight
        val c = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 1)
        }
        val am = getSystemService(ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, StartActivity.MidnightReceiver::class.java).apply {
            action = "action_midnight"
        }
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        // Request code 0 with the same intent matches the same PendingIntent on every launch, so
        // setRepeating replaces the earlier alarm instead of adding another.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, flags)
        am.setRepeating(AlarmManager.RTC_WAKEUP, c.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)
    }
}
