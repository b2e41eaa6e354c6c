/*
 * Room entity for one row of the visits table: a stay with a start date, an optional end date and
 * "future" flags for each, entry and exit stamp types and crossing point ids, creation and
 * modification instants, a soft-deletion flag with its timestamp, and an owning user id. The
 * duration property is derived from the two dates and is not stored.
 */
package com.talrario.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit

/**
 * A null id lets Room assign the key on insert. Several properties map to differently named
 * columns (isDeletedByUser is stored as marked_for_deletion), so queries must use the column
 * names. The Instant.now() defaults are taken when each object is constructed.
 */
@Entity(tableName = Visit.TABLE_NAME)
data class Visit(
        @PrimaryKey(autoGenerate = true) val id: Int? = null,
        @ColumnInfo(name = "start_date") val startDate: LocalDate,
        @ColumnInfo(name = "is_future_start") val isFutureStart : Boolean = false,
        @ColumnInfo(name = "end_date") val endDate: LocalDate? = null,
        @ColumnInfo(name = "is_future_end") val isFutureEnd : Boolean = false,
        val title: String? = null,
        @ColumnInfo(name = "entry_stamp_type") val entryStampType: StampType = StampType.MANUAL,
        @ColumnInfo(name = "stamp_type") val exitStampType: StampType? = null,
        @ColumnInfo(name = "entry_crossing_point_id") val entryCrossingPointId: String? = null,
        @ColumnInfo(name = "exit_crossing_point_id") val exitCrossingPointId: String? = null,
        @ColumnInfo(name = "entry_creation_timestamp") val entryCreationTimestamp: Instant = Instant.now(),
        @Deprecated(message = "such level of detalization is not needed")
        @ColumnInfo(name = "exit_creation_timestamp") val exitCreationTimestamp: Instant? = null,
        @Deprecated(message = "such level of detalization is not needed")
        @ColumnInfo(name = "entry_modification_timestamp") val entryModificationTimestamp: Instant = Instant.now(),
        @ColumnInfo(name = "exit_modification_timestamp") val exitModificationTimestamp: Instant? = null,
        @ColumnInfo(name = "marked_for_deletion") val isDeletedByUser: Boolean = false,
        @ColumnInfo(name = "deletion_timestamp") val deletionTimestamp: Instant? = null,
        @ColumnInfo(name = "user_id") val userId: Int? = null,
) {
        companion object {
                const val TABLE_NAME: String = "visits"
        }

        /**
         * Returns duration of visit in days, counting both the start and the end day.
         * Returns -1 if endDate is not specified.
         */
        val duration: Long get() =
                if (this.endDate != null)
                        // Adding one counts both ends: a start of March 1 and an end of March 3
                        // give until = 2, so the duration is 3. A visit that starts and ends on
                        // the same day gives 1.
                        startDate.until(endDate, ChronoUnit.DAYS) +1
                else -1
}
