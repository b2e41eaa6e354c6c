/*
 * Checks billing rules on store objects built from JSON. purchase gives a yearly Purchase bought
 * at the start of a given day in the system zone, subscription gives a Subscription that expires
 * on a given day, and yearlyProductDetails gives the product's base and trial offers. The tests
 * cover how the expiration follows from trial and billing period, how those periods are read from
 * the offers, and what deactivating a paid subscription takes back. Deactivation is reached
 * through payPremium and by reflection into a private suspend method.
 */
package com.talrario.billing

import android.os.Looper
import com.android.billingclient.api.Purchase
import com.talrario.data.Prefs
import com.talrario.data.VisitsDatabase
import com.talrario.data.entity.LastBackupVisit
import com.talrario.data.entity.Visit
import com.talrario.payPremium
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import org.threeten.bp.Period
import org.threeten.bp.ZoneId
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

@RunWith(RobolectricTestRunner::class)
class BillingRulesTest {

    private val today = LocalDate.now()

    /**
     * purchaseTime is epoch milliseconds at the start of the given day in the system zone.
     */
    private fun purchase(purchased: LocalDate) = Purchase(
        """{"productIds":["com.talrario.sub.premium_yearly"],"purchaseState":0,"autoRenewing":true,"purchaseToken":"t",""" +
                """"purchaseTime":${purchased.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()}}""", ""
    )

    /**
     * Only the expiration day varies, stored as an epoch day.
     */
    private fun subscription(expiration: LocalDate) = Subscription("id", 0, 1, "t", true, expiration.toEpochDay(), true)

    @Test
    fun subscriptionExpiresAfterTrialAndWholeBillingPeriods() {
        val details = yearlyProductDetails("com.talrario.sub.premium_yearly")
        // bought today: 30 trial days, then one year
        assertEquals(today.plusDays(30).plusYears(1).toEpochDay(),
            Subscription.fromBillingData(purchase(today), details, "p1y", "freetrial").expirationDate)
        // bought long ago: renewed year by year up to the first end not past
        val old = today.minusYears(3).minusDays(40)
        // Bought 3 years and 40 days ago, the trial ends 3 years and 10 days ago. Three yearly
        // renewals end 10 days ago, still past, so a fourth is added.
        assertEquals(old.plusDays(30).plusYears(4).toEpochDay(),
            Subscription.fromBillingData(purchase(old), details, "p1y", "freetrial").expirationDate)
        // no base plan offer: the end of the trial
        assertEquals(old.plusDays(30).toEpochDay(),
            Subscription.fromBillingData(purchase(old), details, "other", "freetrial").expirationDate)

        // A subscription expiring today is still active; one that expired yesterday is not.
        assertFalse(subscription(today).expired)
        assertTrue(subscription(today.minusDays(1)).expired)
    }

    @Test
    fun trialDaysAndBillingPeriodComeFromTheirOffers() {
        val details = yearlyProductDetails("p", trialPeriod = "P1W", billingPeriod = "P1Y")
        // P1W gives 7 days, and the price is the base plan's, not the trial's free phase.
        assertEquals(7, details.trialDays("p1y", "freetrial"))
        assertEquals(Period.ofYears(1), details.billingPeriod("p1y", "freetrial"))
        assertEquals("€9.99", details.formattedPrice("p1y", "freetrial"))
        assertEquals(30, yearlyProductDetails("p", trialPeriod = "P30D").trialDays("p1y", "freetrial"))
        // another plan, no trial offer, or a period that is no ISO-8601 period
        assertEquals(0, details.trialDays("p1m", "freetrial"))
        assertNull(details.billingPeriod("p1m", "freetrial"))
        // Text that is not an ISO-8601 period gives 0 trial days and no billing period.
        assertEquals(0, yearlyProductDetails("p", trialPeriod = "1 week").trialDays("p1y", "freetrial"))
        assertNull(yearlyProductDetails("p", billingPeriod = "yearly").billingPeriod("p1y", "freetrial"))
    }

    @Test
    fun deactivationTakesBackEveryPremiumFeature() {
        val prefs: Prefs = GlobalContext.get().get()
        val billing: BillingHandler = GlobalContext.get().get()
        val db: VisitsDatabase = GlobalContext.get().get()
        // The product details are put in place before payPremium hands over a purchase of the same
        // product id.
        billing.giveProductDetails(yearlyProductDetails(billing.canonicalProductId(BillingHandler.PREMIUM_YEARLY_SUBS)))
        payPremium()
        // Paying turns on both the yearly flag and future trips.
        assertTrue(prefs.premiumYearly && prefs.futureTripsSwitch)
        prefs.autoBackupSwitch = true
        runBlocking(Dispatchers.IO) {
            // There is a past visit, a current one with a future end 5 days ahead, and one
            // entirely in the future, plus a backup row for the past visit.
            db.visitDao().insertVisit(Visit(id = 1, startDate = today.minusDays(20), endDate = today.minusDays(10), userId = prefs.userId))
            db.visitDao().insertVisit(Visit(id = 2, startDate = today.minusDays(2), endDate = today.plusDays(5), isFutureEnd = true, userId = prefs.userId))
            db.visitDao().insertVisit(Visit(id = 3, startDate = today.plusDays(10), endDate = today.plusDays(12), isFutureStart = true, isFutureEnd = true, userId = prefs.userId))
            db.lastBkpVisitDao().insert(LastBackupVisit(1, today.minusDays(20), today.minusDays(10), today, prefs.userId))
        }

        // The private suspend method takes its continuation as its last argument. The call's
        // result, a value or the suspended marker, goes straight back to the coroutine.
        val deactivate = BillingHandler::class.java.declaredMethods.first { it.name == "deactivateSubscription" }.apply { isAccessible = true }
        runBlocking(Dispatchers.IO) { suspendCoroutineUninterceptedOrReturn<Any?> { deactivate.invoke(billing, it) } }
        // Runs what deactivation posted to the main thread before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(prefs.premiumYearly || prefs.futureTripsSwitch || prefs.autoBackupSwitch)
        val left = runBlocking(Dispatchers.IO) { db.visitDao().fetchVisitsDesc(prefs.userId, today.minusDays(180)) }
        // The future visit 3 is deleted, visit 2's future end is cut to today, and visit 1 is kept
        // unchanged; the list is newest first.
        assertEquals(listOf(2 to today, 1 to today.minusDays(10)), left.map { it.id to it.endDate })
        assertEquals(0, runBlocking(Dispatchers.IO) { db.lastBkpVisitDao().fetchLastBackupVisitsCount() })
        // The stored subscription is inactive and is the same value that subscriptionChange now
        // holds.
        val stored = runBlocking(Dispatchers.IO) { billing.getSubscriptionData(BillingHandler.PREMIUM_YEARLY_SUBS) }!!
        assertFalse(stored.isActive)
        assertEquals(stored, billing.subscriptionChange.value)
    }
}
