/*
 * Exposes repository data as LiveData: one visit by id, the full visit list, the latest visit,
 * and, on request, the visit before a given id. The nested Factory passes the repository and the
 * optional id into the constructor.
 */
package com.talrario.ui.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.talrario.data.DataRepository
import com.talrario.data.entity.Visit

class VisitDataViewModel(private val repo: DataRepository, visitId: Int? = null) : ViewModel() {

    val visit: LiveData<Visit?>
    val visits: MediatorLiveData<List<Visit>?>
    val latestVisit: LiveData<Visit>


    init {
        visit = MediatorLiveData()
        // Only a positive id gets a source, so for a null, zero or negative id this LiveData never
        // gets a value.
        if (visitId != null && visitId > 0) {
            visit.addSource(repo.loadVisit(visitId)) {
                visit.postValue(it)
            }
        }
        visits = MediatorLiveData()
        visits.addSource(repo.visits) {
            visits.value = it
        }
        latestVisit = repo.getLatestVisit()
    }


    /**
     * Returns the repository's LiveData directly, and nothing is kept in the view model.
     */
    fun getSecondToLatestVisit(id: Int): LiveData<Visit?> {
        return repo.secondToLatestVisit(id)
    }


    class Factory(val repo: DataRepository, val visitId: Int?) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast is unchecked, so every modelClass gets a VisitDataViewModel.
            @Suppress("UNCHECKED_CAST")
            return VisitDataViewModel(repo, visitId) as T
        }

    }
}
