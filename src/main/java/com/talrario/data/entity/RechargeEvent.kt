/*
 * One recharge: planned and real date strings, a delta, and two messages.
 */
package com.talrario.data.entity

data class RechargeEvent(
        val plannedRechargeDate: String,
        val realRechargeDate: String,
        val delta: Long,
        val rechargeMessage: String,
        val totalMessage: String,
)
