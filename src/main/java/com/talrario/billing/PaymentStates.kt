/*
 * Lists the payment states a subscription can be in, including trial and deferred plan changes.
 */
package com.talrario.billing

enum class PaymentStates{
    PAYMENT_PENDING,
    PAYMENT_RECEIVED,
    FREE_TRIAL,
    PENDING_DEFFERED_UPGRADE_DOWNGRADE
}
