/*
 * Extension helpers that read a product's subscription offers. Each helper picks the first offer
 * on the given base plan: the period readers take either the trial offer (offer ID equals trialId)
 * or the first offer whose ID differs, and formattedPrice always takes the latter. They then read
 * that offer's first pricing phase, and the period readers turn missing data or an unparsable
 * ISO-8601 period into null.
 */
package com.talrario.billing

import com.android.billingclient.api.ProductDetails
import org.threeten.bp.LocalDate
import org.threeten.bp.Period

fun ProductDetails.trialPeriod(basePlanId: String, trialId: String): Period? {
    return runCatching {
        subscriptionOfferDetails
            ?.firstOrNull { it.basePlanId == basePlanId && it.offerId == trialId }
            ?.pricingPhases?.pricingPhaseList?.get(0)?.billingPeriod
            ?.run { Period.parse(this) }
    }.getOrNull()
}

/**
 * Only the days component of the period counts, so a P7D trial gives 7, while P1M or a null period
 * gives 0.
 */
fun ProductDetails.trialDays(basePlanId: String, trialId: String): Int =
    trialPeriod(basePlanId, trialId)?.days ?: 0

fun ProductDetails.billingPeriod(basePlanId: String, trialId: String): Period? {
    return runCatching {
        subscriptionOfferDetails
            ?.firstOrNull { it.basePlanId == basePlanId && it.offerId != trialId }
            ?.pricingPhases?.pricingPhaseList?.get(0)?.billingPeriod
            ?.run { Period.parse(this) }
    }.getOrNull()
}

/**
 * Only the period's days are added to today's date, so P30D ends 30 days from now while P1M ends
 * today.
 */
fun ProductDetails.billingPeriodEnd(basePlanId: String, trialId: String): LocalDate? {
    return billingPeriod(basePlanId, trialId)
        ?.let { period -> LocalDate.now().plusDays(period.days.toLong()) }
}

fun ProductDetails.formattedPrice(basePlanId: String, trialId: String): String? {
    return subscriptionOfferDetails
        ?.firstOrNull { it.basePlanId == basePlanId && it.offerId != trialId }
        ?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice
}
