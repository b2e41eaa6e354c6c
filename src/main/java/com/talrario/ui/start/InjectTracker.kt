/*
 * Supplies a Tracker by asking Koin, via the given callbacks, on every invocation, and forwards
 * the optional qualifier and parameters.
 */
package com.talrario.ui.start

import android.content.ComponentCallbacks
import com.talrario.Tracker
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class InjectTracker(
	private val callbacks: ComponentCallbacks,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?
) : Function0<Tracker> {
    override fun invoke(): Tracker = callbacks.getKoin().get(Tracker::class, qualifier, parameters)
}
