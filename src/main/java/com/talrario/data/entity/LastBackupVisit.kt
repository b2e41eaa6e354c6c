package com.talrario.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.threeten.bp.LocalDate

/**
 * A visit as it was sent with the last backup; the table is made by MIGRATION_3_4.
 */
@Entity(tableName = "lastbackupvisits")
data class LastBackupVisit(
        @PrimaryKey(autoGenerate = true) val id: Int,
        @ColumnInfo(name = "start_date") val startDate: LocalDate,
        @ColumnInfo(name = "end_date") val endDate: LocalDate?,
        @ColumnInfo(name = "created_date") val lastBkpDate: LocalDate,
        @ColumnInfo(name = "user_id") val userId: Int,
)
