/*
 * A calculation's outcome: success holding a Long, or an error holding an Exception.
 */
package com.talrario.calculation

sealed class CalculationResult

data class CalculationSuccess(val value: Long) : CalculationResult()

data class CalculationError(val error: Exception) : CalculationResult()
