/*
 * Stores Bordertown.Type as its constant name and reads it back; null passes through both ways,
 * and an unknown stored name makes valueOf throw.
 */
package com.talrario.data.converter

import androidx.room.TypeConverter
import com.talrario.data.entity.Bordertown

internal class BordertownTypeConverter {
    @TypeConverter
    fun toBordertownName(name: String?): Bordertown.Type? {
        return name?.let { Bordertown.Type.valueOf(it) }
    }

    @TypeConverter
    fun toBordertownName(type: Bordertown.Type?): String? {
        return type?.name
    }
}
