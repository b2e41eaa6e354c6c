/*
 * Room DAO for subscriptions: save replaces any conflicting row, and getById gives null when no
 * sku_id matches.
 */
package com.talrario.billing

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SubscriptionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(subscription: Subscription)

    @Query("SELECT * FROM subscriptions WHERE sku_id = :skuId")
    suspend fun getById(skuId: String): Subscription?
}
