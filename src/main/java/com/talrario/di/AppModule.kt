package com.talrario.di

import com.talrario.AppExecutors
import com.talrario.Tracker
import com.talrario.autobackup.AutobackupManager
import com.talrario.billing.BillingHandler
import com.talrario.data.Prefs
import com.talrario.notifications.NotificationManager
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Главный модуль приложения
 */
val appModule = module {
    // Executors (потоки)
    single { AppExecutors() }

    // Настройки
    single { Prefs.getInstance(androidContext()) }

    // Трекер
    single { Tracker.getInstance(androidContext()) }

    // Billing
    single { BillingHandler(androidContext(), get(), get()) }

    // Автобэкап
    single { AutobackupManager(get()) }

    // Уведомления
    single { NotificationManager(androidContext()) }
}
