/*
 * Stores StampType as its constant name and reads it back; null passes through, and a stored name
 * that matches no constant makes valueOf throw.
 */
package com.talrario.data.converter

import androidx.room.TypeConverter
import com.talrario.data.entity.StampType

internal class StampTypeConverter {
    @TypeConverter
    fun toStampType(name: String?): StampType? {
        return name?.let { StampType.valueOf(it) }
    }

    @TypeConverter
    fun toStampName(type: StampType?): String? {
        return type?.name
    }
}
