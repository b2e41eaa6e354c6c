package com.talrario.di

import com.talrario.data.DataRepository
import com.talrario.data.VisitsDatabase
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Модуль данных (база данных, репозиторий)
 */
val dataModule = module {
    // База данных
    single { VisitsDatabase.getInstance(androidContext()) }

    // Репозиторий
    single { DataRepository(get(), get()) }
}
