/*
 * Room entity for userprofiles. The id stays null until Room generates it on insert, and createdAt
 * defaults to the moment the object is built.
 */
package com.talrario.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.threeten.bp.Instant

@Entity(tableName = "userprofiles")
data class Userprofile(
        @PrimaryKey(autoGenerate = true) val id: Int? = null,
        var name: String,
        @ColumnInfo(name = "is_selected") var isSelected: Boolean,
        @ColumnInfo(name = "created_at") val createdAt: Instant = Instant.now(),
        @ColumnInfo(name = "marked_for_deletion") val isDeletedByUser: Boolean = false,
)
