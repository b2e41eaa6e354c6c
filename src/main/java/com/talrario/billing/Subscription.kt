/*
 * Room entity holding one subscription purchase, keyed by product ID. fromBillingData builds a row
 * from a Play Billing purchase and its product details and projects the expiration forward from
 * the purchase time. expired compares the stored expiration with the local date.
 */
package com.talrario.billing

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.Period
import org.threeten.bp.ZoneId

@Entity(tableName = Subscription.TABLE_NAME)
data class Subscription(
        @PrimaryKey @ColumnInfo(name = COL_SKU_ID) val skuId: String,
        @ColumnInfo(name = COL_PURCHASE_DATE) val purchaseDate: Long,
        @ColumnInfo(name = COL_PURCHASE_STATE) val purchaseState: Int,
        @ColumnInfo(name = COL_PURCHASE_TOKEN) val purchaseToken: String,
        @ColumnInfo(name = COL_AUTO_RENEWING) val autoRenewing: Boolean,
        @ColumnInfo(name = COL_EXPIRATION_DATE) val expirationDate: Long,
        @ColumnInfo(name = COL_ACTIVE) val isActive: Boolean
) {
    companion object {
        const val TABLE_NAME = "subscriptions"

        const val COL_SKU_ID = "sku_id"
        const val COL_PURCHASE_DATE = "purchase_date"
        const val COL_PURCHASE_STATE = "purchase_state"
        const val COL_PURCHASE_TOKEN = "purchase_token"
        const val COL_AUTO_RENEWING = "auto_renewing"
        const val COL_EXPIRATION_DATE = "expiration_date"
        const val COL_ACTIVE = "active"

        fun fromBillingData(
                purchase: Purchase,
                productDetails: ProductDetails,
                basePlanId: String,
                trialId: String
        ): Subscription {
            // The trial is fixed at 30 days, whatever the product's trial offer says.
            val trialPeriod = Period.ofDays(30)
            // If no non-trial offer matches or its period can't be parsed, ZERO makes the loop run
            // once and add nothing, so expiration is the purchase date plus 30 days.
            val subscriptionPeriod = productDetails.billingPeriod(basePlanId, trialId) ?: Period.ZERO

            var exp = Instant.ofEpochMilli(purchase.purchaseTime)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate()
                    .plus(trialPeriod)
            // Add at least one billing period after the trial, then keep advancing until the date is no longer in the past.
            do {
                // For example, with a purchase 100 days ago and a P30D period, exp moves from day
                // 30 to 60, 90 and then 120, which is twenty days ahead, and the loop stops there.
                exp = exp.plus(subscriptionPeriod)
            } while (!subscriptionPeriod.isZero && exp < LocalDate.now())

            // Only the purchase's first product ID becomes the key. purchaseDate stays in epoch
            // milliseconds, while expirationDate is an epoch-day count.
            return Subscription(
                    purchase.products[0], // SKU ID
                    purchase.purchaseTime,
                    purchase.purchaseState,
                    purchase.purchaseToken,
                    purchase.isAutoRenewing,
                    exp.toEpochDay(),
                    true
            )
        }
    }

    /**
     * The check is strictly before today, so a subscription still counts as active on its
     * expiration day.
     */
    val expired: Boolean
        get() = (expirationDate < LocalDate.now().toEpochDay())
}
