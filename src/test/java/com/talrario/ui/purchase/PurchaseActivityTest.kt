/*
 * Checks the premium screen reached from the main screen's drawer, unpaid and paid. setUp takes
 * the shared Prefs and BillingHandler from the Koin global context, marks the tutorials as shown
 * so none covers the screens, and gives the billing handler yearly product details. openFromDrawer
 * clicks the drawer entry, checks that the started intent targets PurchaseActivity, and builds
 * that screen from the same intent. Each test then reads the status, message and action texts. The
 * paid test calls payPremium before opening, so the main screen and the premium screen both start
 * from the paid state.
 */
package com.talrario.ui.purchase

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.talrario.R
import com.talrario.billing.BillingHandler
import com.talrario.billing.giveProductDetails
import com.talrario.billing.yearlyProductDetails
import com.talrario.data.Prefs
import com.talrario.payPremium
import com.talrario.ui.start.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTest {

    private lateinit var prefs: Prefs
    private lateinit var billing: BillingHandler

    @Before
    fun setUp() {
        prefs = GlobalContext.get().get()
        billing = GlobalContext.get().get()
        prefs.tutorialShownVisitsEmpty = true
        prefs.tutorialShownVisitsUnfinished = true
        prefs.tutorialShownPlanner = true
        prefs.tutorialShownAutostamps = true
        prefs.tutorialShownAutobackup = true
        // Registers the yearly product under the id the handler returns from canonicalProductId,
        // so the purchase screen has a yearly product to present when it opens.
        billing.giveProductDetails(yearlyProductDetails(billing.canonicalProductId(BillingHandler.PREMIUM_YEARLY_SUBS)))
    }

    /** Opens the drawer's "VIP subscription" of the main screen; returns the main screen and the premium screen. */
    private fun openFromDrawer(): Pair<StartActivity, PurchaseActivity> {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        start.findViewById<TextView>(R.id.vip_subscription_title).performClick()
        // nextStartedActivity removes the intent the drawer click recorded. The same intent then
        // builds the screen, so PurchaseActivity receives whatever extras the drawer put on it.
        val intent = shadowOf(start).nextStartedActivity
        assertEquals(PurchaseActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().get()
        // Drains the work posted to the main looper during setup, so the texts read by the tests
        // are the settled ones.
        shadowOf(Looper.getMainLooper()).idle()
        return start to screen
    }

    private fun PurchaseActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun unpaidShowsTheOfferAndBuyingLeavesItUnpaid() {
        val (start, screen) = openFromDrawer()
        // While unpaid, both premium switches on the main screen are disabled.
        assertFalse(start.findViewById<SwitchCompat>(R.id.future_visits_switch).isEnabled)
        assertFalse(start.findViewById<SwitchCompat>(R.id.autobackup_switch).isEnabled)

        assertEquals(screen.getString(R.string.sub_inactive), screen.text(R.id.txt_sub_status))
        assertEquals(screen.getString(R.string.sub_initial_offer, "€9.99"), screen.text(R.id.txt_sub_message))
        // The buy action is clicked, but no purchase is expected to complete: premiumYearly stays
        // false and the status stays inactive after the looper drains.
        screen.findViewById<View>(R.id.btn_sub_action).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.premiumYearly)
        assertEquals(screen.getString(R.string.sub_inactive), screen.text(R.id.txt_sub_status))
    }

    @Test
    fun paidShowsTheStatusAndEnablesThePremiumSwitches() {
        payPremium()
        val (start, screen) = openFromDrawer()
        assertTrue(start.findViewById<SwitchCompat>(R.id.future_visits_switch).isEnabled)
        assertTrue(start.findViewById<SwitchCompat>(R.id.future_visits_switch).isChecked)
        assertTrue(start.findViewById<SwitchCompat>(R.id.autobackup_switch).isEnabled)

        assertEquals(screen.getString(R.string.sub_active), screen.text(R.id.txt_sub_status))
        // payPremium's purchase is not auto-renewing, its trial long over: cancelled, ending a year after its trial
        var end = Instant.ofEpochMilli(0).atZone(ZoneId.systemDefault()).toLocalDate().plusDays(30)
        // This is a do-while, so at least one year is always added. It stops at the first
        // anniversary of the trial end that is today or later. If today is exactly the
        // anniversary, the loop stops there because end < today is false.
        do end = end.plusYears(1) while (end < LocalDate.now())
        assertEquals(
            screen.getString(R.string.sub_cancelled_premium, end.format(DateTimeFormatter.ofPattern(screen.getString(R.string.date_pattern_no_ending)))),
            screen.text(R.id.txt_sub_message)
        )
        // In the paid state the action button is relabelled with the manage-on-Play text.
        assertEquals(screen.getString(R.string.sub_manage_on_play), screen.text(R.id.btn_sub_action))
    }
}
