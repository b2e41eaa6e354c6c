/*
 * Holds the state behind the visit list screen. It exposes the repository's visit LiveData and
 * passes deletes and refreshes through to the repository. It also turns UI actions into LiveData
 * or SingleLiveEvent signals for the fragment and activity. A preferences listener registered in
 * init and removed in onCleared reacts when the future-trips switch changes. calculateOverstay and
 * onPlannerDataRecalculated read and write the Prefs values that the screen depends on.
 */
package com.talrario.ui.start

import android.app.Application
import android.content.SharedPreferences
import android.os.AsyncTask
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.talrario.calculation.CalculationSuccess
import com.talrario.calculation.VisitCalculator
import com.talrario.data.DataRepository
import com.talrario.data.Prefs
import com.talrario.data.entity.Visit
import com.talrario.utils.SingleLiveEvent
import org.threeten.bp.LocalDate

class VisitListViewModel(
    application: Application,
    private val repo: DataRepository,
    private val prefs: Prefs
) : AndroidViewModel(application) {

    // fragment/activity actions
    val toolbarOffset = MutableLiveData<Int>()
    /**
     * Signals of type Void carry no payload; each trigger method sets the value to null so that
     * observers fire.
     */
    val outsideTap = SingleLiveEvent<Void>()
    val actionMode = MutableLiveData<SelectionInfo>()
    val actionDelete = SingleLiveEvent<Void>()
    val tutorialEvent = SingleLiveEvent<Void>()
    val actionConfirm = SingleLiveEvent<Void>()
    // visit list states
    val visitListScrollStateChange = SingleLiveEvent<Boolean>()
    /**
     * Fires on every change of the future-trips switch, whether it was turned on or off.
     */
    val controlDateChange = MutableLiveData<Void>()
    // planned days events
    val plannerDataUpdate = MutableLiveData<Void>()

    val visits: LiveData<List<Visit>>
    val latestVisit: LiveData<Visit>

    lateinit var prefListener: SharedPreferences.OnSharedPreferenceChangeListener

    init {
        // Only the future-trips key is handled; other preference keys do nothing.
        prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _: SharedPreferences?, key: String? ->
            when (key) {
                Prefs.KEY_FUTURE_SWITCH -> {
                    if (!prefs.futureTripsSwitch) {
                        // Turning future trips off resets the control date to today's epoch day
                        // and reloads the visits for the current user.
                        prefs.controlDate = LocalDate.now().toEpochDay()
                        repo.refreshVisits(prefs.userId)
                    }
                    controlDateChange.value = null
                }
            }
        }

        // Registered only after prefListener is assigned. onCleared unregisters the same instance.
        prefs.registerListener(prefListener)

        visits = repo.visits
        latestVisit = repo.getLatestVisit()
    }

    fun getFutureVisitsCountByUser(userId: Int): Int =
        repo.fetchFutureVisitsCount(LocalDate.now(), userId)

    fun saveVisit(visit: Visit) {
        // Saving runs on AsyncTask's background executor rather than the calling thread.
        // deleteVisit does the same.
        AsyncTask.execute { repo.saveVisit(visit) }
    }

    fun deleteVisit(visit: Visit) {
        AsyncTask.execute { repo.deleteVisit(visit) }
    }

    /**
     * Unlike saveVisit and deleteVisit, this call and the ones below go straight to the repository
     * on the caller's thread.
     */
    fun deleteVisits(visits: List<Visit>) = repo.deleteVisits(visits)

    fun deleteVisitTemporary(visit: Visit) = repo.deleteVisitTemporary(visit)

    fun deleteVisitsTemporary(visits: List<Visit>) = repo.deleteVisitsTemporary(visits)

    fun undoDeleteVisit(visit: Visit) = repo.undoDeleteVisit(visit)

    fun undoDeleteVisits(visits: List<Visit>) = repo.undoDeleteVisits(visits)

    fun confirmDeleteVisits(visits: List<Visit>) = repo.confirmVisitsDeletion(visits)

    fun removeFutureLabel(visits: List<Visit>) = repo.removeFutureLabel(visits)

    fun restoreFutureLabel(visits: List<Visit>) = repo.restoreFutureLabel(visits)

    fun setToolbarOffset(offset: Int) {
        toolbarOffset.value = offset
    }

    fun toggleActionMode(selectionInfo: SelectionInfo) {
        actionMode.value = selectionInfo
    }

    fun handleTutorials() {
        tutorialEvent.value = null
    }

    fun onOutsideTap() {
        outsideTap.value = null
    }

    fun onDelete() {
        actionDelete.value = null
    }

    fun onConfirm() {
        actionConfirm.value = null
    }

    fun refresh() = repo.refreshVisits(prefs.userId)

    fun onVisitListScrollStateChanged(isScrolling: Boolean) {
        visitListScrollStateChange.value = isScrolling
    }

    suspend fun calculateOverstay(): Int? {
        val overstayVisits = repo.getOverstayVisits(prefs.userId)

        // Overstay is the negated number of remaining days at the control date
        val result = VisitCalculator.calculateRemainingDays(
            overstayVisits,
            LocalDate.ofEpochDay(prefs.controlDate)
        )

        // A successful result of −3 remaining days becomes an overstay of 3. A result that is not
        // CalculationSuccess gives null.
        return if (result is CalculationSuccess) -result.value.toInt() else null
    }

    fun handleOverstay() = repo.fetchOverstayVisits(prefs.userId)

    fun onPlannerDataRecalculated(plannerDataHash: Int, empty: Boolean) {
        // Set or reset update flag and store plannerData hash value
        if (prefs.plannerDataHash != plannerDataHash) {
            prefs.plannerDataHash = plannerDataHash

            prefs.plannerDataUpdated = !empty
        }
        // notify visit list
        plannerDataUpdate.value = null
    }

    override fun onCleared() {
        super.onCleared()
        // Removes the listener registered in init, so Prefs stops calling into this cleared
        // ViewModel.
        prefs.unregisterListener(prefListener)
    }
}
