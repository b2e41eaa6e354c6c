/*
 * Room queries on the lastbackupvisits table, which holds visits as they stood at the last backup.
 * insert replaces a conflicting row, deleteAll empties the table, and the count covers every user.
 */
package com.talrario.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.talrario.data.entity.LastBackupVisit
import org.threeten.bp.LocalDate

@Dao
interface LastBackupVisitDao {

    // Same selection and order as VisitDao.fetchVisitsDesc, so the two lists compare by position.
    @Query("SELECT * FROM lastbackupvisits WHERE user_id = :userId " +
            "AND end_date IS NOT NULL AND end_date >= :calculationStartDate ORDER BY end_date DESC")
    /**
     * Open visits, whose end_date is null, are left out, and the start date bound is inclusive.
     */
    fun fetchLastBackupVisitsDesc(userId: Int, calculationStartDate: LocalDate): List<LastBackupVisit>

    @Query("SELECT Count(*) FROM lastbackupvisits")
    fun fetchLastBackupVisitsCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(visit: LastBackupVisit)

    @Query("DELETE FROM lastbackupvisits")
    fun deleteAll()
}
