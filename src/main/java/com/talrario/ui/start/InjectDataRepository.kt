/*
 * A Function0 that looks up DataRepository in Koin through the given callbacks each time it is
 * invoked, passing the nullable qualifier and parameters through unchanged.
 */
package com.talrario.ui.start

import android.content.ComponentCallbacks
import com.talrario.data.DataRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class InjectDataRepository(
	private val callbacks: ComponentCallbacks,
	private val qualifier: Qualifier?,
	private val parameters: ParametersDefinition?
) : Function0<DataRepository> {
	override fun invoke(): DataRepository = callbacks.getKoin().get(DataRepository::class, qualifier, parameters)
}
