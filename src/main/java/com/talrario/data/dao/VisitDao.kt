/*
 * Declares Room queries over visits; dates are stored as epoch days, so comparisons are numeric.
 * Visits follow the same flag-then-delete pattern as profiles: marking hides a visit from the
 * queries that test marked_for_deletion, and confirmVisitsDeletion or clearDeletedVisits removes
 * it later. The is_future_start and is_future_end flags track dates entered ahead of today, and
 * deleteFutureVisits, removeFutureLabel and restoreFutureLabel act on them against a current date.
 * LiveData results are re-run by Room on table changes, and plain return types block the calling
 * thread.
 */
package com.talrario.data.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.talrario.data.entity.Visit
import org.threeten.bp.LocalDate

@Dao
interface VisitDao {

    // FUNCTION FOR CLEANING ORPHANED VISITS - when user is deleted
    @Transaction
    @Query("DELETE FROM visits WHERE user_id NOT IN " +
            "(SELECT id FROM userprofiles)")
    /**
     * This is the counterpart of UserprofileDao.cleanupOrphans: that removes profiles without
     * visits, and this removes visits without profiles.
     */
    fun cleanupOrphans()

    // delete visits that ended before the threshold date
    @Transaction
    @Query("DELETE FROM visits WHERE end_date < :thresholdDate")
    fun cleanupOldVisits(thresholdDate: LocalDate)

    //=====================================================================================
    //============================================ FETCH QUERIES ===========================
    //=====================================================================================
    @Transaction
    @Query("SELECT * FROM visits WHERE visits.id = :id AND visits.marked_for_deletion = 0")
    fun getVisitById(id:Int): LiveData<Visit>

    @Transaction
    @Query("SELECT * FROM visits WHERE ((:startDate BETWEEN visits.start_date AND visits.end_date) " +
            "OR (:endDate BETWEEN visits.start_date AND visits.end_date)) " +
            "AND visits.user_id = :userId AND visits.marked_for_deletion = 0")
    /**
     * A visit matches only when startDate or endDate lies within its start_date to end_date, with
     * both ends inclusive. With a null end_date, BETWEEN is not true, so open visits are not
     * returned.
     */
    fun getVisitsByRange(startDate: LocalDate, endDate: LocalDate, userId: Int): LiveData<List<Visit>>


    @Transaction
    @Query("SELECT * FROM visits WHERE start_date <= (SELECT start_date FROM visits WHERE id = :id) " +
            "AND id <> :id AND user_id = :userId ORDER BY visits.start_date DESC LIMIT 1")
    /**
     * Picks the userId visit with the latest start_date not after the given visit's start,
     * excluding the given visit itself; marked visits count. If id does not exist, the subquery is
     * NULL, nothing matches and the LiveData holds null.
     */
    fun getPreviousVisit(id: Int, userId: Int): LiveData<Visit?>

    @Transaction
    @Query("SELECT * FROM visits WHERE start_date >= (SELECT start_date FROM visits WHERE id = :id) " +
            "AND id <> :id AND user_id = :userId ORDER BY visits.start_date ASC LIMIT 1")
    /**
     * Mirrors getPreviousVisit and picks the earliest start_date on or after the given visit's
     * start.
     */
    fun getNextVisit(id: Int, userId: Int): LiveData<Visit?>

    /**
     * MAX(ID) is taken over all users, so this yields the newest row only when that row belongs to
     * userId; otherwise it yields null.
     */
    @Transaction
    @Query("SELECT * FROM visits WHERE id = (SELECT MAX(ID) FROM visits) AND user_id = :userId")
    fun getLatestVisit(userId: Int): LiveData<Visit?>

    /**
     * Runs the same query as getLatestVisit, but reads it once from a coroutine instead of
     * observing it.
     */
    @Transaction
    @Query("SELECT * FROM visits WHERE id = (SELECT MAX(ID) FROM visits) AND user_id = :userId")
    suspend fun fetchLatestVisit(userId: Int): Visit?


    @Transaction
    @Query("SELECT * FROM visits WHERE id = (SELECT MAX(ID) FROM visits) - 1 " +
            "AND user_id = :userId AND id <> :latestVisitId")
    /**
     * Only the id one below the overall maximum is looked at. With ids 7 and 8, it returns row 7
     * when row 7 belongs to userId and latestVisitId is not 7, and it returns null if row 7 was
     * deleted.
     */
    fun getSecondToLatestVisit(userId: Int, latestVisitId: Int): LiveData<Visit?>


    @Transaction
    @Query("SELECT * FROM visits WHERE user_id = :userId AND visits.marked_for_deletion = 0 " +
            "AND end_date IS NOT NULL AND end_date >= :calculationStartDate ORDER BY end_date DESC")
    /**
     * Open visits are left out. calculationStartDate bounds end_date only, so a visit that
     * overlaps that date is returned whole.
     */
    fun fetchVisitsDesc(userId:Int, calculationStartDate: LocalDate): List<Visit>

    @Transaction
    @Query("SELECT * FROM visits WHERE user_id = :userId AND visits.marked_for_deletion = 0 " +
            "AND (end_date IS NULL OR end_date >= :calculationStartDate) ORDER BY end_date IS NULL DESC, end_date DESC")
    /**
     * Open visits are included and come first, because end_date IS NULL is 1 for them and that
     * sorts descending; the rest follow, newest end first.
     */
    fun fetchLiveVisitsDesc(userId:Int, calculationStartDate: LocalDate): LiveData<List<Visit>>

    @Transaction
    @Query("SELECT * FROM visits WHERE user_id = :userId AND visits.marked_for_deletion = 0 " +
            "AND (end_date IS NULL OR end_date >= :calculationStartDate) ORDER BY end_date ASC")
    /**
     * SQLite sorts NULL before any value in ASC order, so open visits come before every ended one
     * here.
     */
    fun fetchVisitsAsc(userId:Int, calculationStartDate: LocalDate): List<Visit>

    @Transaction
    fun deleteFutureVisits(currentDate: LocalDate){

        // The delete must run first. Otherwise a visit that starts after currentDate and carries
        // both flags would get end_date set to currentDate, which is earlier than its start.
        deleteVisitsWithFutureStart(currentDate)

        clearFutureEndDate(currentDate)

    }

    @Transaction
    @Query("DELETE FROM visits WHERE start_date > :currentDate " +
            "AND is_future_start = 1")
    /**
     * Only visits flagged as future-start are deleted; a visit that starts later without the flag
     * stays.
     */
    fun deleteVisitsWithFutureStart(currentDate: LocalDate)

    @Transaction
    @Query("UPDATE visits SET end_date = :currentDate, stamp_type = 'MANUAL', is_future_end = 0 " +
            "WHERE end_date > :currentDate AND is_future_end = 1")
    /**
     * Clamps flagged end dates, so an end three days after currentDate becomes currentDate, and
     * clears the flag. 'MANUAL' must be a StampType constant name for StampTypeConverter to read
     * it back.
     */
    fun clearFutureEndDate(currentDate: LocalDate)

    @Transaction
    fun restoreFutureLabel(visits: List<Visit>){
        // Visits without an id are dropped by mapNotNull. The method only sets flags and never
        // clears them.
        val futureStartIds = visits.filter { it.isFutureStart }.mapNotNull { it.id }.toIntArray()
        val futureEndIds = visits.filter { it.isFutureEnd }.mapNotNull { it.id }.toIntArray()
        // An empty array becomes IN (), which SQLite accepts and which matches no rows.
        restoreFutureStartLabel(*futureStartIds)
        restoreFutureEndLabel(*futureEndIds)
    }

    @Transaction
    @Query("UPDATE visits SET is_future_start = 1 " +
            "WHERE id IN (:ids)")
    fun restoreFutureStartLabel(vararg ids: Int)

    @Transaction
    @Query("UPDATE visits SET is_future_end = 1 " +
            "WHERE id IN (:ids)")
    fun restoreFutureEndLabel(vararg ids: Int)

    /**
     * Only rows whose date has come (on or before currentDate) lose the flag; dates still ahead
     * keep theirs.
     */
    @Transaction
    fun removeFutureLabel(currentDate: LocalDate, vararg ids: Int){
        // The two updates test start_date and end_date separately, so one visit can lose its start
        // flag and keep its end flag.
        removeFutureStartLabel(currentDate, *ids)
        removeFutureEndLabel(currentDate, *ids)
    }

    @Transaction
    @Query("UPDATE visits SET is_future_start = 0 " +
            "WHERE start_date <= :currentDate " +
            "AND id IN (:ids)")
    fun removeFutureStartLabel(currentDate: LocalDate, vararg ids: Int)

    @Transaction
    @Query("UPDATE visits SET is_future_end = 0 " +
            "WHERE end_date <= :currentDate " +
            "AND id IN (:ids)")
    fun removeFutureEndLabel(currentDate: LocalDate, vararg ids: Int)

    /**
     * Covers every user's visits, marked ones included.
     */
    @Transaction
    @Query("SELECT * FROM visits WHERE start_date > :currentDate ORDER BY start_date ASC")
    fun fetchFutureVisitsAsc(currentDate: LocalDate): List<Visit>

    //===========================================================================================
    //============================== UPDATE QUERIES =============================================
    //===========================================================================================

    @Transaction
    @Update (onConflict = OnConflictStrategy.REPLACE)
    /**
     * A visit whose id matches no row changes nothing.
     */
    fun updateVisit(visit: Visit)

    @Transaction
    @Query("UPDATE visits SET marked_for_deletion = 1 WHERE id = :id")
    fun markVisitForDeletion(id: Int)

    /**
     * Marked rows drop out of the filtered fetches until clearMarkVisitsForDeletion restores them
     * or a confirming delete removes them.
     */
    @Transaction
    @Query("UPDATE visits SET marked_for_deletion = 1 WHERE id IN (:ids)")
    fun markVisitsForDeletion(vararg ids: Int)

    @Transaction
    @Query("UPDATE visits SET marked_for_deletion = 0 WHERE id = :id")
    fun clearMarkVisitForDeletion(id: Int)

    @Transaction
    @Query("UPDATE visits SET marked_for_deletion = 0 WHERE id IN (:ids)")
    fun clearMarkVisitsForDeletion(vararg ids: Int)

    /**
     * Works like updateVisit but keeps the default ABORT conflict strategy, so a constraint clash
     * fails instead of replacing.
     */
    @Transaction
    @Update
    fun confirmVisit(visit: Visit)

    /**
     * Deletes only ids that are still marked, so an id whose mark was cleared in the meantime
     * survives.
     */
    @Transaction
    @Query("DELETE FROM visits WHERE marked_for_deletion = 1 AND id IN (:ids)")
    fun confirmVisitsDeletion(vararg ids: Int)

    /**
     * The guard is the reverse of confirmVisitsDeletion: a marked visit is not deleted by this.
     */
    @Transaction
    @Query("DELETE FROM visits WHERE marked_for_deletion = 0 AND id = :id")
    fun deleteVisitById(id: Int)

    /**
     * Removes every visit of the user, whether marked or not.
     */
    @Transaction
    @Query("DELETE FROM visits WHERE user_id = :userId")
    fun deleteAllVisitsByUser(userId: Int)

    /**
     * Removes marked visits of every user at once.
     */
    @Transaction
    @Query("DELETE FROM visits WHERE marked_for_deletion = 1")
    fun clearDeletedVisits()

    /**
     * Marked visits count. The result is null when the user has no ended visit.
     */
    @Transaction
    @Query("SELECT end_date FROM visits WHERE user_id = :userId AND end_date IS NOT NULL ORDER BY end_date DESC LIMIT 1")
    suspend fun fetchLatestVisitEndDate(userId: Int): LocalDate?

    @Transaction
    @Query("SELECT * FROM visits WHERE user_id = :userId AND visits.marked_for_deletion = 0 " +
            "AND (end_date IS NULL OR end_date >= :calculationStartDate) ORDER BY end_date DESC")
    /**
     * Uses the same filter as fetchVisitsAsc, but SQLite puts NULLs last in DESC order, so open
     * visits end up last, unlike fetchLiveVisitsDesc.
     */
    suspend fun fetchVisitsDescSuspend(userId:Int, calculationStartDate: LocalDate): List<Visit>


    //===========================================================================================
    //============================= INSERT QUERIES ==============================================
    //===========================================================================================

    // REPLACE: saving an edited visit (an existing id) overwrites its row.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertVisit(visit: Visit)


    /**
     * Open visits are not counted, since comparing NULL is not true; the count covers all users
     * and marked rows.
     */
    @Query("SELECT Count(*) FROM visits WHERE end_date > :currentDate")
    fun numberOfFutureVisits(currentDate: LocalDate): Int

    @Query("SELECT Count(*) FROM visits WHERE end_date > :currentDate AND user_id = :userId")
    fun numberOfFutureVisitsByUser(currentDate: LocalDate, userId: Int): Int

    /**
     * Each entity is matched by primary key whatever its deletion flag, and entities with no
     * matching row are skipped.
     */
    @Delete
    fun deleteVisits(visits: List<Visit>)
}
