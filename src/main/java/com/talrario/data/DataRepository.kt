/*
 * Gives the UI LiveData views of visits, the latest visit and user profiles, plus read and write
 * calls for both tables. Each view is a MediatorLiveData that forwards whatever its current DAO
 * LiveData source emits. refreshVisits and fetchOverstayVisits swap that source for a new query,
 * so observers keep the same object. Deleting is two-step: a mark call, then a confirm or
 * clear-mark call. Those writes, and the future-label changes, run on the shared executor; most
 * other calls reach the DAO on the caller's thread.
 */
package com.talrario.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.talrario.data.entity.LastBackupVisit
import com.talrario.data.entity.Userprofile
import com.talrario.data.entity.Visit
import com.talrario.ui.Constants.CALCULATION_PERIOD_LENGTH
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.threeten.bp.LocalDate

class DataRepository (private val database: VisitsDatabase,
                      private val prefs: Prefs) {
    /**
     * Up to five tasks can run at once, so two calls submitted in sequence, such as a mark and its
     * undo, may not complete in that order.
     */
    val executor = Executors.newFixedThreadPool(5)
    /**
     * The starting window runs from CALCULATION_PERIOD_LENGTH days before the stored control date,
     * which is kept as an epoch day, through to the newest visit.
     */
    private var storedVisits = database.visitDao().fetchLiveVisitsDesc(prefs.userId,
        LocalDate.ofEpochDay(prefs.controlDate).minusDays(CALCULATION_PERIOD_LENGTH))

    private val observableVisits: MediatorLiveData<List<Visit>> = MediatorLiveData()

    private var storedLatestVisit = database.visitDao().getLatestVisit(prefs.userId)
    private val observableLatestVisit: MediatorLiveData<Visit> = MediatorLiveData()

    fun getLatestVisit(): LiveData<Visit> = observableLatestVisit

    fun secondToLatestVisit(latestVisitId: Int): LiveData<Visit?> {
        return database.visitDao().getSecondToLatestVisit(prefs.userId, latestVisitId)
    }

    private val observableProfiles: MediatorLiveData<List<Userprofile>> = MediatorLiveData()

    val visits: LiveData<List<Visit>> get() = observableVisits

    fun previousVisitFor(visitId: Int): LiveData<Visit?> = database.visitDao().getPreviousVisit(visitId, prefs.userId)

    fun nextVisitFor(visitId: Int): LiveData<Visit?> = database.visitDao().getNextVisit(visitId, prefs.userId)

    fun refreshVisits(userId: Int) {
        // The window here is measured back from today, not from prefs.controlDate as in the
        // constructor.
        val from = LocalDate.now().minusDays(CALCULATION_PERIOD_LENGTH)
        observableVisits.removeSource(storedVisits)
        storedVisits = database.visitDao().fetchLiveVisitsDesc(userId, from)
        // postValue lets the forwarder run off the main thread; if several values arrive before
        // the main thread runs, only the last one reaches observers.
        observableVisits.addSource(storedVisits) {
            observableVisits.postValue(it)
        }

        // Re-point observableLatestVisit at the given user's latest visit
        observableLatestVisit.removeSource(storedLatestVisit)
        storedLatestVisit = database.visitDao().getLatestVisit(userId)
        observableLatestVisit.addSource(storedLatestVisit) {
            observableLatestVisit.postValue(it)
        }
    }

    suspend fun fetchLatestVisitEndDate(userId: Int): LocalDate? = database.visitDao().fetchLatestVisitEndDate(userId)

    fun fetchOverstayVisits(userId: Int) {
        // value stays null until the latest-visit query has delivered, and then the call does
        // nothing.
        val latest = storedLatestVisit.value
        latest?.let {
            observableVisits.removeSource(storedVisits)
            // The window is anchored to the latest visit's start, so the stretch before an ongoing
            // stay is included.
            val start = latest.startDate.minusDays(CALCULATION_PERIOD_LENGTH)
            storedVisits = database.visitDao().fetchLiveVisitsDesc(userId, start)
            observableVisits.addSource(storedVisits) {
                observableVisits.postValue(it)
            }
        }
    }

    suspend fun getOverstayVisits(userId: Int): List<Visit> {
        // Read from the database, not storedLatestVisit, whose query may deliver after the visits.
        val latest = database.visitDao().fetchLatestVisit(userId)
        return if (latest != null) {
            val start = latest.startDate.minusDays(CALCULATION_PERIOD_LENGTH)
            database.visitDao().fetchVisitsDescSuspend(userId, start)
        } else emptyList()
    }

    fun loadVisit(visitId: Int): LiveData<Visit> = database.visitDao().getVisitById(visitId)
    
    fun saveVisit(visit: Visit) {
        // The copy takes prefs.userId, so the saved visit belongs to the current user whatever
        // userId it carried.
        database.visitDao().insertVisit(visit.copy(userId = prefs.userId))
    }

    fun deleteVisit(visit: Visit) {
        visit.id?.let { database.visitDao().deleteVisitById(it) }
    }

    fun deleteVisitTemporary(visit: Visit) {
        executor.execute {
            visit.id?.let {
                database.visitDao().markVisitForDeletion(visit.id)
            }
        }
    }

    fun deleteVisitsTemporary(visits: List<Visit>) {
        executor.execute {
            val visitsForDbTransaction = mutableListOf<Visit>()
            // Visits without an id are dropped; an empty result still calls the DAO with an empty
            // array.
            visits.forEach { visit -> visit.id?.let {
                visitsForDbTransaction.add(visit)
            } }

            database.visitDao().markVisitsForDeletion(*visitsForDbTransaction.map { it.id!! }.toIntArray())
        }
    }

    fun confirmVisitsDeletion(visits: List<Visit>) {
        executor.execute {
            val visitsForDbTransaction = mutableListOf<Visit>()
            visits.forEach { visit -> visit.id?.let {
                visitsForDbTransaction.add(visit)
            } }

            // Visits with a null id are left out first, so the !! cannot throw.
            database.visitDao().confirmVisitsDeletion(*visitsForDbTransaction.map { it.id!! }.toIntArray())
        }
    }

    fun undoDeleteVisit(visit: Visit) {
        executor.execute {
            // Needs a non-null id; otherwise !! throws inside the executor task, not in the
            // caller.
            database.visitDao().clearMarkVisitForDeletion(visit.id!!)
        }
    }

    fun undoDeleteVisits(visits: List<Visit>) {
        executor.execute {
            val visitsForDbTransaction = mutableListOf<Visit>()
            visits.forEach { visit -> visit.id?.let {
                visitsForDbTransaction.add(visit)
            } }

            // Visits without an id are skipped, as in confirmVisitsDeletion.
            database.visitDao().clearMarkVisitsForDeletion(*visitsForDbTransaction.map { it.id!! }.toIntArray())
        }
    }

    fun deleteVisits(visits: List<Visit>) {
        executor.execute {
            // Unlike the mark calls, this passes whole entities rather than id arrays.
            database.visitDao().deleteVisits(visits.filter { visit -> visit.id != null })
        }
    }

    fun deleteFutureVisits() {
        executor.execute {
            database.visitDao().deleteFutureVisits(LocalDate.now())
        }
    }

    fun fetchFutureVisitsCount(date: LocalDate, userId: Int = -1): Int {
        // The counter starts at 1 and the task lowers it to 0 once the count is stored. Reading
        // the atomic after that write makes numFutureVisits visible to the calling thread.
        val counter = AtomicInteger(1)

        var numFutureVisits = 0
        executor.execute {
            // A positive userId, for example 3, counts that user's future visits; the default of
            // -1, or 0, counts them for all users.
            numFutureVisits = if (userId > 0) {
                database.visitDao().numberOfFutureVisitsByUser(date, userId)
            } else {
                database.visitDao().numberOfFutureVisits(date)
            }
            counter.decrementAndGet()
        }
        // Busy-wait until the executor task has stored the count
        while (counter.get() > 0) { }
        return numFutureVisits
    }

    fun removeFutureLabel(futureVisits: List<Visit>) {
        executor.execute {
            // Ids are taken with mapNotNull, and today's date is passed along with them.
            database.visitDao().removeFutureLabel(LocalDate.now(), *futureVisits.mapNotNull { it.id }.toIntArray())
        }
    }

    fun restoreFutureLabel(futureVisits: List<Visit>) {
        executor.execute {
            // Whole entities are passed here, while removeFutureLabel passes only ids.
            database.visitDao().restoreFutureLabel(futureVisits)
        }
    }

    val userprofiles: LiveData<List<Userprofile>> get() = observableProfiles

    /**
     * Property initializers and init blocks run in source order, so this block must stay below the
     * sources and mediators it uses.
     */
    init {
        observableVisits.addSource(storedVisits) {
            observableVisits.postValue(it)
        }

        observableLatestVisit.addSource(storedLatestVisit) {
            observableLatestVisit.postValue(it)
        }

        // The profile source is added once and never replaced, unlike the visit sources.
        observableProfiles.addSource(database.userprofileDao().fetchUserprofiles()) {
            observableProfiles.postValue(it)
        }
    }

    fun saveUserprofile(userprofile: Userprofile) {
        // copy() passes a separate data-class instance with the same field values.
        database.userprofileDao().insertUserprofile(userprofile.copy())
    }

    fun saveUserprofiles(userprofiles: List<Userprofile>) {
        database.userprofileDao().insertUserprofiles(userprofiles)
    }

    fun deleteUserprofile(userprofile: Userprofile) {
        // A profile with a null id is skipped without any error.
        userprofile.id?.let {
            database.userprofileDao().deleteMarkedUserprofile(it)
        }
    }

    fun deleteUserprofileTemporary(userprofile: Userprofile) {
        executor.execute {
            userprofile.id?.let {
                database.userprofileDao().markUserprofileForDeletion(userprofile.id)
            }
        }
    }

    /**
     * Same non-null id requirement as undoDeleteVisit.
     */
    fun undoDeleteUserprofile(userprofile: Userprofile) {
        executor.execute {
            database.userprofileDao().clearMarkUserprofileForDeletion(userprofile.id!!)
        }
    }

    /**
     * Runs on the caller's thread, with the same window as the initial storedVisits query but in
     * ascending order.
     */
    fun fetchVisitsAsc(): List<Visit> =
        database.visitDao().fetchVisitsAsc(prefs.userId, LocalDate.ofEpochDay(prefs.controlDate).minusDays(CALCULATION_PERIOD_LENGTH))

    fun fetchActualVisitsOnDeviceByUserprofile(calculationStartDate: LocalDate, userId: Int): List<Visit> {
        return database.visitDao().fetchVisitsDesc(userId, calculationStartDate)
    }

    /**
     * Reads lastBkpVisitDao's table, not the device's visit table, from calculationStartDate
     * onward.
     */
    fun fetchActualVisitsOnGoogleDriveByUserprofile(calculationStartDate: LocalDate, userId: Int): List<LastBackupVisit> {
        return database.lastBkpVisitDao().fetchLastBackupVisitsDesc(userId, calculationStartDate)
    }

    fun fetchVisitsCountOnGoogleDrive(): Int {
        return database.lastBkpVisitDao().fetchLastBackupVisitsCount()
    }

    /**
     * No user filter is passed, so future visits for every profile come back.
     */
    fun fetchFutureVisitsAsc(): List<Visit> = database.visitDao().fetchFutureVisitsAsc(LocalDate.now())

    fun fetchUserprofiles(): List<Userprofile> = database.userprofileDao().fetchUserprofilesAsc()

}
