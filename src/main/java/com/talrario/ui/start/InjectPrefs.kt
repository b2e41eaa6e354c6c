/*
 * Fetches Prefs from the Koin container of the given callbacks on each invoke, using the optional
 * qualifier and parameter definition.
 */
package com.talrario.ui.start

import android.content.ComponentCallbacks
import com.talrario.data.Prefs
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class InjectPrefs(
	private val callbacks: ComponentCallbacks,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?
) : Function0<Prefs> {
	override fun invoke(): Prefs = callbacks.getKoin().get(Prefs::class, qualifier, parameters)
}
