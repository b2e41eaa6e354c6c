/*
 * Stores an Instant as whole epoch seconds and drops any fraction, so an Instant 1.7 seconds after
 * the epoch is saved as 1; null passes through.
 */
package com.talrario.data.converter

import androidx.room.TypeConverter
import org.threeten.bp.Instant

// converters for Instant
internal class TimestampConverter {
    @TypeConverter
    fun toInstant(timestamp: Long?): Instant? {
        return timestamp?.let { Instant.ofEpochSecond(it) }
    }

    @TypeConverter
    fun toEpochSecond(time: Instant?): Long? {
        return time?.epochSecond
    }
}
