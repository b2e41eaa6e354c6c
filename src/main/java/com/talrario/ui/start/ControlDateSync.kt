package com.talrario.ui.start

import org.threeten.bp.LocalDate

/**
 * The control date becomes the latest visit end date, but never a date before today.
 */
internal suspend fun StartActivity.syncControlDate() {
    var maxEndDate = repo.fetchLatestVisitEndDate(prefs.userId)

    // fall back to today for missing or past dates
    if (maxEndDate == null || maxEndDate.isBefore(LocalDate.now())) {
        maxEndDate = LocalDate.now()
    }

    // move control date to that date if it differs
    if (prefs.controlDate != maxEndDate?.toEpochDay()) {
        prefs.shouldAutoAdjustControlDate = false
        // This is non-null because the null case was replaced by today above.
        prefs.controlDate = maxEndDate!!.toEpochDay()
        viewModel.controlDateChange.value = null
        repo.refreshVisits(prefs.userId)
    }
}
