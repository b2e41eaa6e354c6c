/*
 * Stores a LocalDate as its epoch-day count, so 1970-01-02 becomes 1 and SQL compares dates
 * numerically; null passes through.
 */
package com.talrario.data.converter

import androidx.room.TypeConverter
import org.threeten.bp.LocalDate

internal class DateConverter {
    @TypeConverter
    fun toLocalDate(epochDay: Long?): LocalDate? {
        return epochDay?.let { LocalDate.ofEpochDay(it) }
    }

    @TypeConverter
    fun toEpochDay(date: LocalDate?): Long? {
        return date?.toEpochDay()
    }
}
