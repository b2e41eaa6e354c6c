/*
 * Pairs a count of remaining days with a count of authorized days.
 */
package com.talrario.data.entity

data class Remainder(val remainingDays: Long, val authorizedDays: Long)
