/*
 * Wraps the Play Billing client for one yearly premium subscription, turning its purchases into
 * stored app state. queryBillingData is the entry point: it runs queryPurchases and
 * queryProductDetails. Their results fill productDetailsList, which purchase, the getters and
 * activatePurchase all read. Purchases from queries or from onPurchasesUpdated go through
 * activatePurchase, which sets premium flags in Prefs, acknowledges, saves a Subscription row and
 * posts it on subscriptionChange. An empty purchase list runs deactivateSubscription instead.
 * Product IDs come in a simple form and a canonical form prefixed by the package name.
 */
package com.talrario.billing

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.talrario.R
import com.talrario.data.Prefs
import com.talrario.data.VisitsDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

/**
 * Registered as the listener of its own BillingClient, so purchases completed through purchase()
 * come back to onPurchasesUpdated.
 */
class BillingHandler(
    context: Context,
    private val prefs: Prefs,
    private val db: VisitsDatabase
) : PurchasesUpdatedListener {

    companion object {
        const val PREMIUM_YEARLY_SUBS = "sub.premium_yearly"

        const val PREMIUM_YEARLY_PLAN_ID = "p1y"

        const val PREMIUM_YEARLY_TRIAL_ID = "freetrial"
    }

    /**
     * Removes every occurrence of .debug, not only a trailing one. For a package
     * com.example.app.debug the prefix is com.example.app, so debug and release builds use the
     * same product IDs.
     */
    private val skuPrefix: String = context.packageName.replace(".debug", "") // prepend to simple product ID to get canonical one
    private val dateFormat: String = context.getString(R.string.date_pattern_with_ending)

    private val billingClient: BillingClient = BillingClient.newBuilder(context)
        .enablePendingPurchases()
        .setListener(this).build()

    /**
     * Null until the first product details query returns; every lookup below yields null or 0
     * while it is null.
     */
    private var productDetailsList: List<ProductDetails>? = null

    /**
     * Carries no value; posting null only tells observers that product details were queried again.
     */
    val billingInfoUpdate = MutableLiveData<Void>()
    val subscriptionChange = MutableLiveData<Subscription>()

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Only successful updates with a non-null list are handled; each purchase is then
            // filtered by handlePurchase on the IO dispatcher.
            GlobalScope.launch(Dispatchers.IO) {
                for (purchase in purchases) handlePurchase(purchase)
            }
        }
    }

    private fun queryPurchases() {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Each returned purchase is activated without the state check handlePurchase
                // makes; an empty list is taken as no active subscription and clears premium
                // state.
                if (purchases.isNotEmpty()) {
                    GlobalScope.launch(Dispatchers.IO) { for (purchase in purchases) activatePurchase(purchase) }
                } else {
                    // no active subscription found
                    GlobalScope.launch(Dispatchers.IO) { deactivateSubscription() }
                }
            }
        }
    }

    private suspend fun queryProductDetails() {
        val queryProductDetailsParams: QueryProductDetailsParams.Builder =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(canonicalProductId(PREMIUM_YEARLY_SUBS))
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                )

        kotlin.runCatching {
            val result = billingClient.queryProductDetails(queryProductDetailsParams.build())
            val billingResult = result.billingResult
            // Assigned before the response code is checked, so the list is replaced with whatever
            // the query returned.
            productDetailsList = result.productDetailsList

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                productDetailsList?.let { prodDetailsList ->
                    for (productDetails in prodDetailsList) {
                        val prodId = productDetails.productId;
                        val prodPrice = productDetails.oneTimePurchaseOfferDetails?.formattedPrice;
                    }

                }

            }

        }.onFailure {  }


        // post notification of the change, product details retrieved
        billingInfoUpdate.postValue(null)

    }

    fun queryBillingData() {
        GlobalScope.launch(Dispatchers.IO) {
            // queryPurchases returns at once and reports through a callback, so its activations
            // can run before or after queryProductDetails fills productDetailsList.
            if (billingClient.isReady) {
                queryPurchases()
                queryProductDetails()
            } else {
                // Queries run only after a successful setup; otherwise the data stays unloaded
                // until queryBillingData is called again.
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            GlobalScope.launch(Dispatchers.IO) {
                                queryPurchases()
                                queryProductDetails()
                            }
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                    }
                })
            }
        }
    }

    fun purchase(activity: Activity, simpleSkuId: String) {
        // Nothing is launched if details are not loaded or the ID is unknown; otherwise the first
        // subscription offer's token is used.
        val productDetails: ProductDetails? = productDetailsList?.find{it.productId == canonicalProductId(simpleSkuId) }

        if (productDetails != null) {
            val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(productDetails.subscriptionOfferDetails!![0].offerToken)
                        .build()
                    )
                ).build()

            billingClient.launchBillingFlow(activity, params)
        }
    }

    suspend fun handlePurchase(purchase: Purchase) {
        // Pending or already acknowledged purchases are ignored here.
        if (!purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            activatePurchase(purchase)
        }
    }

    private suspend fun activatePurchase(purchase: Purchase) {
        // Only the first product of the purchase is considered; any ID other than the yearly
        // subscription returns without changes.
        val canonicalProductId: String = purchase.products[0];

        when (simpleProductId(canonicalProductId)) {
            PREMIUM_YEARLY_SUBS -> {

                // Both flags are set only on the switch to premium, so a repeated activation keeps
                // any later change to futureTripsSwitch.
                if (!prefs.premiumYearly) {
                    prefs.premiumYearly = true
                    prefs.futureTripsSwitch = true
                }

                if (!purchase.isAcknowledged) {
                    acknowledgePurchase(purchase)
                }

                // If details are not loaded yet or fromBillingData returns null, no row is saved
                // and nothing is posted.
                productDetailsList?.find{ it.productId == purchase.products[0] }?.let {
                    Subscription.fromBillingData(purchase, it, PREMIUM_YEARLY_PLAN_ID, PREMIUM_YEARLY_TRIAL_ID)
                }?.let {
                    db.subscriptionDao().save(it)
                    // send notifications
                    subscriptionChange.postValue(it)
                }
            }
            else -> return
        }
    }

    /**
     * Clears the premium flag first, then calls deleteFutureVisits with today's date, turns both
     * switches off, deletes backups and finally marks the stored subscription inactive.
     */
    private suspend fun deactivateSubscription() {
        prefs.premiumYearly = false

        db.visitDao().deleteFutureVisits(LocalDate.now())

        prefs.futureTripsSwitch = false

        // cancel backup in preferences
        prefs.autoBackupSwitch = false

        // delete all backups
        db.lastBkpVisitDao().deleteAll()

        // get subscription data
        db.subscriptionDao().getById(canonicalProductId(PREMIUM_YEARLY_SUBS))?.let {
            // Saves and posts a copy with isActive false; if no row is stored under the canonical
            // ID, nothing is posted.
            with(it.copy(isActive = false)) {
                db.subscriptionDao().save(this)
                // send notifications
                subscriptionChange.postValue(this)
            }
        }
    }

    private suspend fun acknowledgePurchase(purchase: Purchase) {
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchase.purchaseToken)

            // The suspending acknowledgePurchase extension is run on the IO dispatcher.
            withContext(Dispatchers.IO) {
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams.build()
                )
            }
        }
    }

    fun getDescription(simpleSkuId: String): String? {
        return productDetailsList?.let { productDetailsList ->
            productDetailsList.find { it.productId == canonicalProductId(simpleSkuId) }?.let { productDetails ->
                productDetails.description
            }
        }
    }

    fun getSubPeriodEnd(simpleSkuId: String): String? {
        return productDetailsList?.let { productDetailsList ->
            productDetailsList.find { it.productId == canonicalProductId(simpleSkuId) }?.let { productDetails ->
                val theDate = productDetails.billingPeriodEnd(PREMIUM_YEARLY_PLAN_ID, PREMIUM_YEARLY_TRIAL_ID)
                // Null when billingPeriodEnd finds no date; otherwise formatted with the
                // date_pattern_with_ending string resource.
                theDate?.format(DateTimeFormatter.ofPattern(dateFormat))
            }
        }
    }

    fun getPrice(productId: String): String? {
        return productDetailsList?.find {
            // Round-trips through simpleProductId, so either form works:
            // com.example.app.sub.premium_yearly and sub.premium_yearly map to the same canonical
            // ID.
            it.productId == canonicalProductId(simpleProductId(productId)) }?.formattedPrice(PREMIUM_YEARLY_PLAN_ID, PREMIUM_YEARLY_TRIAL_ID)
    }

    fun getTrialDays(productId: String): Int {
        productDetailsList?.find { it.productId == canonicalProductId(simpleProductId(productId)) }?.apply {
            // This return leaves getTrialDays itself; the 0 below is reached only when no matching
            // details are loaded.
            return this.trialDays(PREMIUM_YEARLY_PLAN_ID, PREMIUM_YEARLY_TRIAL_ID)
        }
        return 0
    }

    /**
     * With prefix com.example.app, sub.premium_yearly becomes com.example.app.sub.premium_yearly.
     */
    fun canonicalProductId(simpleProductId: String) = "${skuPrefix}.$simpleProductId"

    /**
     * Returns the input unchanged when it does not start with the prefix plus a dot.
     */
    fun simpleProductId(canonicalProductId: String) = canonicalProductId.removePrefix("${skuPrefix}.")

    /**
     * Reads the stored row keyed by canonical ID, so it needs no loaded billing data.
     */
    suspend fun getSubscriptionData(simpleSkuId: String): Subscription? = db.subscriptionDao().getById(
        canonicalProductId(simpleSkuId))
}
