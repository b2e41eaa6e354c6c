/*
 * Registers Koin view models: each detail activity's scope builds a VisitDataViewModel from an
 * injected repository, while VisitListViewModel sits outside any scope.
 */
package com.talrario.di

import com.talrario.ui.details.ControlDateActivity
import com.talrario.ui.details.VisitDataActivity
import com.talrario.ui.details.VisitDataViewModel
import com.talrario.ui.start.VisitListViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

val viewModelModule = module {
    scope(named<VisitDataActivity>()) {
        // The caller supplies the visit id as a definition parameter, and null is accepted.
        viewModel { (visitId: Int?) ->
            VisitDataViewModel(
                repo = get(),
                visitId = visitId
            )
        }

    }

    scope(named<ControlDateActivity>()) {
        // This scope takes no parameters and always passes a null visitId.
        viewModel {
            VisitDataViewModel(
                repo = get(),
                visitId = null
            )
        }
    }

    // Unscoped, so it can be resolved without either activity scope.
    viewModel { VisitListViewModel(application = androidApplication(), repo = get(), prefs = get()) }
}
