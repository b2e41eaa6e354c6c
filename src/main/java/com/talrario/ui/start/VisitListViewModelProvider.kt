/*
 * Obtains VisitListViewModel through Koin from the owner's ViewModelStore, so repeated invocations
 * on the same owner return the stored instance. The optional qualifier and parameters are
 * forwarded.
 */
package com.talrario.ui.start

import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class VisitListViewModelProvider(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<VisitListViewModel> {
    override fun invoke(): VisitListViewModel = owner.getViewModel(qualifier, clazz = VisitListViewModel::class, parameters = parameters)
}
