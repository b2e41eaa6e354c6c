/*
 * Wraps NotificationManagerCompat to post one notification whose title and text come from string
 * resource ids. The constructor registers the notification channel on API 26 and above, so the
 * channel exists before any showNotification call posts to CHANNEL_ID. Every notification is
 * posted with id 0, so a new one replaces any earlier one still on screen.
 */
package com.talrario.notifications

import android.app.NotificationChannel
import android.content.Context
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.talrario.R

class NotificationManager(private val context: Context) {

    val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)

    /**
     * This block runs after notificationManager is assigned, because property initialisers and
     * init blocks run in declaration order. createNotificationChannel depends on that field.
     */
    init {
        createNotificationChannel()
    }

    /**
     * title and content are string resource ids, resolved through context.getString. setAutoCancel
     * dismisses the notification when the user taps it.
     */
    fun showNotification(
        title: Int,
        content: Int
    ) {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.launcher)
            .setContentTitle(context.getString(title))
            .setContentText(context.getString(content))
            .setAutoCancel(true)

        // These builder settings only apply before API 26. From API 26 the channel's importance
        // and behaviour decide instead. Only the sound is left to the default, so the pattern and
        // the light set here apply.
        @Suppress("DEPRECATION")
        builder.setVibrate(VIBRATE_PATTERN)
            .setLights(LIGHT_COLOR, 100, 100)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // Send the notification
        notificationManager.notify(0, builder.build())
    }

    /**
     * Below API 26 nothing is registered, and the builder settings decide the behaviour. Creating
     * a channel that already exists does not raise its importance.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = context.getString(R.string.channel_name)
            val channelDescription = context.getString(R.string.channel_description)
            val channel = NotificationChannel(
                CHANNEL_ID,
                channelName,
                android.app.NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = channelDescription
            }

            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        private const val CHANNEL_ID = "channel_notifications"

        /**
         * The delay is 0 ms, then a 100 ms vibration, a 50 ms pause and another 100 ms vibration.
         */
        private val VIBRATE_PATTERN = longArrayOf(0, 100, 50, 100)
        /**
         * The light blinks 100 ms on and 100 ms off.
         */
        private const val LIGHT_COLOR = Color.MAGENTA
    }

}
