/*
 * Resolves a BillingHandler from the Koin container reached through the given callbacks, using the
 * optional qualifier and parameters, and does a new lookup on every invoke.
 */
package com.talrario.ui.start

import android.content.ComponentCallbacks
import com.talrario.billing.BillingHandler
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class InjectBillingHandler(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<BillingHandler> {
    override fun invoke(): BillingHandler = callbacks.getKoin().get(BillingHandler::class, qualifier, parameters)
}
