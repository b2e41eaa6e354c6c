package com.talrario.ui.start

import androidx.lifecycle.LifecycleOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves through Koin's view-model lookup for this owner, not through the root scope.
 */
class VisitListViewModelProvider(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<VisitListViewModel> {
    override fun invoke(): VisitListViewModel = owner.getViewModel(VisitListViewModel::class, qualifier, parameters)
}
