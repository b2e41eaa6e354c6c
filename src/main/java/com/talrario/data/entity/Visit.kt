package com.talrario.data.entity

import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit

/**
 * Instant.now() defaults are read at each construction, while copy() keeps the existing timestamps
 * unless new ones are passed.
 */
data class Visit(
        val id: Int? = null,
        val startDate: LocalDate,
        val isFutureStart : Boolean = false,
        val endDate: LocalDate? = null,
        val isFutureEnd : Boolean = false,
        val title: String? = null,
        val entryStampType: StampType = StampType.MANUAL,
        val exitStampType: StampType? = null,
        val entryCrossingPointId: String? = null,
        val exitCrossingPointId: String? = null,
        val entryCreationTimestamp: Instant = Instant.now(),
        @Deprecated(message = "such level of detalization is not needed")
        val exitCreationTimestamp: Instant? = null,
        @Deprecated(message = "such level of detalization is not needed")
        val entryModificationTimestamp: Instant = Instant.now(),
        val exitModificationTimestamp: Instant? = null,
        val isDeletedByUser: Boolean = false,
        val deletionTimestamp: Instant? = null,
        val userId: Int? = null,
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
                        /**
                         * until() excludes the end day, so one is added: a visit starting and
                         * ending on the same day gives 0 + 1 = 1, and three consecutive days give
                         * 2 + 1 = 3.
                         */
                        startDate.until(endDate, ChronoUnit.DAYS) +1
                else -1
}
