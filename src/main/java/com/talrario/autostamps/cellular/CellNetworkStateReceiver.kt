/*
 * Watches network service-state broadcasts and, when the mobile network's country differs from the
 * one stored in Prefs, schedules AutostampsService to run half an hour later through AlarmManager.
 * It sets countryChangeInProgress, which AutostampsService clears once it stores the new country,
 * so broadcasts arriving in between schedule nothing.
 */
package com.talrario.autostamps.cellular

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.TelephonyManager
import com.talrario.data.Prefs
import timber.log.Timber

class CellNetworkStateReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "CellNetworkStateReceiver"

        const val ACTION_SERVICE_STATE = "android.intent.action.SERVICE_STATE"
    }

    /**
     * Runs on the main thread for each broadcast, so it only compares codes and sets an alarm; the
     * visit work happens later in the service.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = Prefs.getInstance(context)
        if (!prefs.autostampsSwitch)
            return

        Timber.d("Autostamps intent URI ${intent.toUri(0)}")

        val currentCountry = getCurrentCountry(context)
        val storedCountry = prefs.isoCountryCode

        // Same early exit as the service: nothing is scheduled until a non-empty stored code
        // exists and the network reports a country.
        if (storedCountry == null || storedCountry.isEmpty() || currentCountry.isEmpty())
            return

        Timber.d("Autostamps current: $currentCountry")
        Timber.d("Autostamps stored: $storedCountry")
        Timber.i("Autostamps progress: ${prefs.countryChangeInProgress}")

        // The in-progress flag keeps the service from being scheduled more than once
        // while a country change is pending
        if (!currentCountry.equals(storedCountry, true) && !prefs.countryChangeInProgress) {
            handleCountryChange(context, intent)
            prefs.countryChangeInProgress = true
        }
    }

    private fun handleCountryChange(context: Context, intent: Intent) {

        // The service is started by an alarm 30 minutes after the country change
        Timber.i("Autostamps alarm set: 30 min")
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val newIntent = Intent(context, AutostampsService::class.java)
        // Android O and later restrict background service starts, hence getForegroundService
        // there; FLAG_IMMUTABLE is only available from API 23, and FLAG_CANCEL_CURRENT drops any
        // earlier pending start with the same request code.
        val alarmIntent: PendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent.getForegroundService(context, AutostampsService.SERVICE_ID, newIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT  or  PendingIntent.FLAG_IMMUTABLE)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getService(context, AutostampsService.SERVICE_ID, newIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT  or  PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getService(context, AutostampsService.SERVICE_ID, newIntent, PendingIntent.FLAG_CANCEL_CURRENT )
            }

        // RTC_WAKEUP wakes the device, and set() may deliver later than this time.
        alarmMgr.set(AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR,
            alarmIntent)
    }

    /**
     * Same lookup as in the service, repeated because the receiver has only the passed context.
     */
    private fun getCurrentCountry(context: Context): String {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.networkCountryIso
    }
}
