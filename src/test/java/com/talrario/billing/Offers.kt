package com.talrario.billing

import com.android.billingclient.api.ProductDetails

/**
 * Test-only: the yearly subscription's product details as the store gives them (its JSON, built
 * through ProductDetails' package-private constructor), and handing them to the app's handler as
 * its product query would.
 */
fun yearlyProductDetails(productId: String, trialPeriod: String = "P1W", billingPeriod: String = "P1Y"): ProductDetails {
    fun phase(price: String, micros: Long, period: String, mode: Int) =
        """{"formattedPrice":"$price","priceAmountMicros":$micros,"priceCurrencyCode":"EUR","billingPeriod":"$period","billingCycleCount":${if (mode == 2) 1 else 0},"recurrenceMode":$mode}"""
    val json = """{"productId":"$productId","type":"subs","title":"VIP","name":"VIP","description":"VIP yearly",
        "skuDetailsToken":"token","subscriptionOfferDetails":[
        {"basePlanId":"p1y","offerIdToken":"base-token","offerTags":[],"pricingPhases":[${phase("€9.99", 9_990_000, billingPeriod, 1)}]},
        {"basePlanId":"p1y","offerId":"freetrial","offerIdToken":"trial-token","offerTags":[],
         "pricingPhases":[${phase("Free", 0, trialPeriod, 2)},${phase("€9.99", 9_990_000, billingPeriod, 1)}]}]}"""
    return ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(json)
}

fun BillingHandler.giveProductDetails(vararg details: ProductDetails) {
    BillingHandler::class.java.getDeclaredField("productDetailsList").apply { isAccessible = true }.set(this, details.toList())
}
