/*
 * Declares Room queries for user profiles around a two-step delete. A profile is first flagged
 * with marked_for_deletion, which hides it from the observed list. deleteMarkedUserprofile removes
 * it only while the flag is still set, so clearing the mark in between cancels the delete.
 * cleanupOrphans separately removes profiles that no visit references, and inserts replace rows on
 * a key conflict.
 */
package com.talrario.data.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.talrario.data.entity.Userprofile

@Dao
interface UserprofileDao {

    // CLEANUP ORPHANED USERS
    @Transaction
    @Query("DELETE FROM userprofiles WHERE id NOT IN " +
            "(SELECT DISTINCT user_id FROM visits)")
    /**
     * This removes every profile that no visit row points at, including a freshly created default
     * profile, and it ignores the deletion flag.
     */
    fun cleanupOrphans()

    //========================================================================================
    //===================================== FETCH QUERIES ====================================
    //=======================================================================================

    @Transaction
    @Query("SELECT * FROM userprofiles WHERE marked_for_deletion = 0 ORDER BY id ASC")
    fun fetchUserprofiles(): LiveData<List<Userprofile>>

    /**
     * Unlike fetchUserprofiles, this returns a one-shot list that includes marked profiles. It
     * blocks the calling thread, and the builder does not allow main-thread queries.
     */
    @Transaction
    @Query("SELECT * FROM userprofiles ORDER BY id ASC")
    fun fetchUserprofilesAsc(): List<Userprofile>

    @Transaction
    @Query ("SELECT * FROM userprofiles WHERE id = :id")
    fun getUserprofileById(id: Int): Userprofile

    //======================================================================================
    //==================================== MARKING/CLEARING MARKS FOR DELETION =============================================
    //=====================================================================================

    @Transaction
    @Query ("UPDATE userprofiles SET marked_for_deletion = 1 WHERE id = :id")
    /**
     * Only the flag changes here; the row stays until deleteMarkedUserprofile runs. Room re-runs
     * the observed fetchUserprofiles query, so the profile drops out of it at once.
     */
    fun markUserprofileForDeletion(id: Int)

    @Transaction
    @Query ("UPDATE userprofiles SET marked_for_deletion = 0 WHERE id = :id")
    /**
     * Undoes the mark, after which deleteMarkedUserprofile for the same id deletes nothing.
     */
    fun clearMarkUserprofileForDeletion(id: Int)

    //========================================================================================
    //============================ INSERT ====================================================
    //========================================================================================

    @Transaction
    @Insert (onConflict = OnConflictStrategy.REPLACE)
    /**
     * REPLACE deletes any row with the same primary key and then inserts, so passing an existing
     * profile overwrites it.
     */
    fun insertUserprofile(userprof: Userprofile)

    fun insertUserprofiles(profList: List<Userprofile>){
        for (userprof in profList){
            insertUserprofile(userprof)
        }
    }

    //========================================================================================
    //============================= UPDATE ====================================================
    //========================================================================================

    @Transaction
    @Update (onConflict = OnConflictStrategy.REPLACE)
    fun update(userprof: Userprofile)


    //========================================================================================
    //=========================== DELETE ===================================================
    //========================================================================================

    @Transaction
    @Query("DELETE FROM userprofiles WHERE marked_for_deletion = 1 AND id = :id ")
    fun deleteMarkedUserprofile(id: Int)
}
