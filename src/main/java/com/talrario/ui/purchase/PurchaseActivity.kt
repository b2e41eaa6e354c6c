/*
 * Shows the premium subscription screen: the current subscription state when the billing handler
 * has one, otherwise a purchase offer. onCreate reads the stored subscription once, waiting until
 * it is returned, and then observes subscriptionChange so that every later update runs through
 * updateSubUi. An inactive subscription falls back to showOffer, whose button starts a purchase
 * and sets justPurchased. The next active update then plays a status animation, disables the
 * button and sets RESULT_OK. Each resume asks the handler to query billing data again.
 */
package com.talrario.ui.purchase

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import com.talrario.R
import com.talrario.billing.BillingHandler
import com.talrario.billing.Subscription
import com.talrario.databinding.ActivityPurchaseBinding
import com.talrario.ui.BaseActivity
import com.talrario.utils.getColorCompat

import kotlinx.coroutines.runBlocking

import org.koin.android.ext.android.getKoin
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

import timber.log.Timber

class PurchaseActivity : BaseActivity() {

    /**
     * Set when the buy button is tapped and cleared by the observer on any inactive or expired
     * update; while it is true, an active update is treated as a fresh purchase instead of
     * offering management.
     */
    private var justPurchased : Boolean = false

    private val binding by lazy { ActivityPurchaseBinding.inflate(layoutInflater) }

    // resolved from the Koin root scope on first use
    private val billingHandler: BillingHandler by lazy {
        getKoin().get(BillingHandler::class, null, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)
        setSupportActionBar(binding.purchaseToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = null

        val sku = "sub.premium_yearly"

        // Set sub data for current status
        runBlocking {
            // Because this runs inside runBlocking, onCreate waits for the lookup before the
            // observer is registered; with no stored subscription, the offer text depends on
            // whether the product has any trial days.
            val subData = billingHandler.getSubscriptionData(sku)
            if (subData != null) {
                updateSubUi(subData)
            } else {
                showOffer(sku, billingHandler.getTrialDays(sku) > 0)
            }
        }

        // Registered with this activity as lifecycle owner; an inactive or expired update clears
        // justPurchased before the redraw, so a lapsed subscription is not later animated as new.
        billingHandler.subscriptionChange.observe(this) {
            if (!it.isActive || it.expired) {
                justPurchased = false
            }

            updateSubUi(it)
        }
    }

    private fun updateSubUi(subData: Subscription) {
        with(binding) {
            txtSubPromo.text = getString(R.string.sub_promo_text)

            if (subData.isActive) {
                txtSubStatus.text = getString(R.string.sub_active)
                txtSubFineprint.text = ""

                // The purchase timestamp is in epoch milliseconds and becomes a date in the
                // device's time zone, while expirationDate below is read as a count of days since
                // the epoch.
                val renewalDate = Instant.ofEpochMilli(subData.purchaseDate).atZone(
                    ZoneId.systemDefault()
                ).toLocalDate()

                val endDate = LocalDate.ofEpochDay(subData.expirationDate)

                // The trial ends the trial-day count after the purchase date: bought on day D with
                // 7 trial days gives D+7, and because the checks use <=, D+7 still shows the trial
                // message while D+8 shows the premium one.
                val trialEndDate = renewalDate.plusDays(billingHandler.getTrialDays(subData.skuId).toLong())
                val now = LocalDate.now()

                // 1: purchased, 2: insufficient funds
                when (subData.purchaseState) {
                    // Auto-renewing subscriptions get the ongoing texts and others the cancelled
                    // texts, each showing the trial end or the expiration date; a purchaseState
                    // other than 1 or 2 leaves txtSubMessage as it was.
                    1 -> {
                        if (subData.autoRenewing) {
                            if (now <= trialEndDate) {
                                txtSubMessage.text = getString(
                                    R.string.sub_ongoing_trial,
                                    trialEndDate.format(DateTimeFormatter.ofPattern(resources.getString(R.string.date_pattern_no_ending)))
                                )
                            } else {
                                txtSubMessage.text = getString(
                                    R.string.sub_ongoing_premium,
                                    endDate.format(DateTimeFormatter.ofPattern(resources.getString(R.string.date_pattern_no_ending)))
                                )
                            }
                        } else {
                            if (now <= trialEndDate) {
                                txtSubMessage.text = getString(
                                    R.string.sub_cancelled_trial,
                                    trialEndDate.format(DateTimeFormatter.ofPattern(resources.getString(R.string.date_pattern_no_ending)))
                                )
                            } else {
                                txtSubMessage.text = getString(
                                    R.string.sub_cancelled_premium,
                                    endDate.format(DateTimeFormatter.ofPattern(resources.getString(R.string.date_pattern_no_ending)))
                                )
                            }
                        }
                    }
                    2 -> {
                        txtSubMessage.text = getString(
                            R.string.sub_insufficient_funds,
                            endDate.format(DateTimeFormatter.ofPattern(resources.getString(R.string.date_pattern_no_ending)))
                        )
                    }
                }

                // Right after a purchase the button is greyed out and disabled instead of offering
                // management, and the result handed back to the caller is RESULT_OK.
                if (justPurchased) {
                    animateSubscriptionStatus()
                    btnSubAction.isEnabled = false
                    btnSubAction.setTextColor(this@PurchaseActivity.getColorCompat(R.color.inactive_txt))
                    setResult(Activity.RESULT_OK)
                } else {
                    btnSubAction.isEnabled = true
                    btnSubAction.setTextColor(this@PurchaseActivity.getColorCompat(R.color.white))
                    btnSubAction.text = getString(R.string.sub_manage_on_play)
                    btnSubAction.setOnClickListener {
                        openSubscriptionManagement(subData.skuId)
                    }
                }

            } else {
                // An inactive subscription always gets the subsequent offer text, never the trial
                // offer.
                showOffer(subData.skuId, false)
            }
        }
    }

    private fun animateSubscriptionStatus() {
        // Pulses the status text: it scales to 120% over 500 ms and then back to 100% over another
        // 500 ms, one second in all.
        val scaleAnim = AnimatorSet().apply {
            val upScaleX =
                PropertyValuesHolder.ofFloat("scaleX", 1.2f)
            val upScaleY =
                PropertyValuesHolder.ofFloat("scaleY", 1.2f)
            val upScale = ObjectAnimator.ofPropertyValuesHolder(
                binding.txtSubStatus,
                upScaleX,
                upScaleY
            ).apply {
                duration = 500
            }

            val downScaleX =
                PropertyValuesHolder.ofFloat("scaleX", 1.0f)
            val downScaleY =
                PropertyValuesHolder.ofFloat("scaleY", 1.0f)
            val downScale = ObjectAnimator.ofPropertyValuesHolder(
                binding.txtSubStatus,
                downScaleX,
                downScaleY
            ).apply {
                duration = 500
            }

            playSequentially(upScale, downScale)
        }

        scaleAnim.start()
    }

    private fun showOffer(sku: String, initialOffer: Boolean) {
        with(binding) {
            txtSubStatus.text = getString(R.string.sub_inactive)
            txtSubFineprint.text = getString(R.string.sub_fineprint_offer)

            if (initialOffer) {
                txtSubMessage.text =
                    getString(R.string.sub_initial_offer, billingHandler.getPrice(sku) ?: "")
            } else {
                txtSubMessage.text =
                    getString(R.string.sub_subsequent_offer, billingHandler.getPrice(sku) ?: "")
            }

            btnSubAction.isEnabled = true
            btnSubAction.setTextColor(this@PurchaseActivity.getColorCompat(R.color.white))
            btnSubAction.setOnClickListener {
                // The purchase is launched for the fixed product id while the price text uses the
                // sku argument; justPurchased is set as soon as the call returns, and the observer
                // clears it again if the next update is not active.
                billingHandler.purchase(this@PurchaseActivity, "sub.premium_yearly")
                justPurchased = true
            }
        }
    }

    private fun openSubscriptionManagement(sku: String) {
        try {
            // Opens the Play subscription page for this sku and package in whatever app handles
            // the link; if no app can, a short toast is shown and the error is logged.
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions?sku=${sku}&package=${this.packageName}")
                )
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "can't open browser", Toast.LENGTH_SHORT).show()
            Timber.e(e, "Error opening subscription management")
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up acts as Back through the dispatcher, and returning true marks the event as handled.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        // Slides in from the right on entry; onPause sets the reverse slide for leaving.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

        // Requests fresh billing data on every resume, including on return from the Play
        // subscription page.
        billingHandler.queryBillingData()
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
