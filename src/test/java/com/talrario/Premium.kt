package com.talrario

import com.android.billingclient.api.Purchase
import com.talrario.billing.BillingHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext

/**
 * Test-only: makes billing paid by handing the app's BillingHandler a purchase of the yearly
 * subscription, as the store's purchase update would.
 */
fun payPremium() {
    val handler: BillingHandler = GlobalContext.get().get()
    val id = handler.canonicalProductId(BillingHandler.PREMIUM_YEARLY_SUBS)
    // off the main thread, as the store's purchase updates come (Room refuses the main thread)
    runBlocking(Dispatchers.IO) {
        handler.handlePurchase(Purchase("""{"productIds":["$id"],"purchaseState":0,"acknowledged":false,"purchaseToken":"token"}""", ""))
    }
}
