/*
 * Defines the Room database for visits, user profiles, subscriptions and last-backup visits, and
 * hands out one shared instance per process. getInstance builds it lazily with double-checked
 * locking and registers three migrations, so a version 1, 2 or 3 file is stepped up to version 4
 * in order. Dates, stamp types and instants pass through the listed type converters. On first
 * creation a callback inserts a default profile on a background thread, so a read made right after
 * creation may not see that profile yet.
 */
package com.talrario.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.talrario.R
import com.talrario.billing.Subscription
import com.talrario.billing.SubscriptionDao
import com.talrario.data.converter.DateConverter
import com.talrario.data.converter.StampTypeConverter
import com.talrario.data.converter.TimestampConverter
import com.talrario.data.dao.LastBackupVisitDao
import com.talrario.data.dao.UserprofileDao
import com.talrario.data.dao.VisitDao
import com.talrario.data.entity.LastBackupVisit
import com.talrario.data.entity.Userprofile
import com.talrario.data.entity.Visit
import java.util.concurrent.Executors

/**
 * Version 4 must be the end of the migration chain. No destructive fallback is configured, so Room
 * refuses to open a file it has no migration path for rather than dropping its data.
 */
@Database(entities = [Visit::class, Userprofile::class, Subscription::class, LastBackupVisit::class], version = 4, exportSchema = false)
@TypeConverters(DateConverter::class, StampTypeConverter::class, TimestampConverter::class)
abstract class VisitsDatabase: RoomDatabase() {

    /**
     * Room generates these DAO implementations, and each is obtained from the shared instance.
     */
    abstract fun userprofileDao(): UserprofileDao
    abstract fun visitDao(): VisitDao
    abstract fun subscriptionDao(): SubscriptionDao
    abstract fun lastBkpVisitDao(): LastBackupVisitDao

    companion object {
        @Volatile private var instance: VisitsDatabase? = null

        fun getInstance(context: Context): VisitsDatabase{
            return instance ?: synchronized(this){
                // The second null check inside the lock stops two threads that both saw null from
                // each building a database.
                instance ?: buildDatabase(context).also { instance =  it}
            }
        }

        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Adding a NOT NULL column to existing rows needs a DEFAULT, so every visit
                // already stored reads 0 here, meaning not flagged.
                database.execSQL("ALTER TABLE `visits`\n                            ADD COLUMN is_future_start INTEGER NOT NULL\n                            DEFAULT 0\n                            ")
                database.execSQL("ALTER TABLE `visits`\n                            ADD COLUMN is_future_end INTEGER NOT NULL\n                            DEFAULT 0\n                            ")
            }
        }

        /**
         * Room validates the table against the Subscription entity after migrating, so these
         * column names, types and the primary key must match it.
         */
        val MIGRATION_2_3: Migration = object : Migration(2,3){
            override fun migrate(database: SupportSQLiteDatabase) {
                //1. create subscription table
                database.execSQL("CREATE TABLE IF NOT EXISTS `subscriptions`\n                            (`sku_id` TEXT NOT NULL,\n                            `purchase_date` INTEGER NOT NULL,\n                            `purchase_state` INTEGER NOT NULL,\n                            `purchase_token` TEXT NOT NULL,\n                            `auto_renewing` INTEGER NOT NULL,\n                            `expiration_date` INTEGER NOT NULL,\n                            `active` INTEGER NOT NULL,\n                            PRIMARY KEY(`sku_id`))\n                            ")
            }
        }

        /**
         * The same rule holds for LastBackupVisit: end_date is the only nullable column and id
         * autoincrements.
         */
        val MIGRATION_3_4: Migration = object: Migration(3, 4){
            override fun migrate(database: SupportSQLiteDatabase) {
                //1. create last backup visits table
                database.execSQL("CREATE TABLE IF NOT EXISTS `lastbackupvisits` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `start_date` INTEGER NOT NULL, " +
                        "`end_date` INTEGER, `created_date` INTEGER NOT NULL, `user_id` INTEGER NOT NULL)")
            }
        }

        private fun buildDatabase(context: Context): VisitsDatabase {
            // applicationContext keeps the singleton from holding an Activity; "visit.db" names
            // the file on disk, so changing it would open an empty database.
            return Room.databaseBuilder(context.applicationContext, VisitsDatabase::class.java, "visit.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .addCallback(object : RoomDatabase.Callback() {
                    // insert the default profile when the database is first created
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        // onCreate runs only when the file is first created, not on later opens or
                        // on migrations.
                        super.onCreate(db)
                        // The insert runs on its own single thread. It reaches the DAO through
                        // getInstance rather than through db, and getInstance waits on the
                        // companion lock while the singleton is still being assigned.
                        val executor = Executors.newSingleThreadScheduledExecutor()
                        executor.execute{
                            val profDao = getInstance(context).userprofileDao()
                            // The name is resolved once in the current locale, so the stored
                            // profile name does not follow later language changes.
                            val profName = context.getString(R.string.default_profile)
                            profDao.insertUserprofile(
                                Userprofile(
                                    null,
                                    profName,
                                    true
                                )
                            )
                        }
                        // shutdown does not cancel the queued insert; it lets the insert finish
                        // and then lets the executor thread end.
                        executor.shutdown()
                    }
                })
                .build()
        }
    }
}
