/*
 * Computes the remaining days for the given visits at the stored control date, saves remaining,
 * authorized and gain values on the activity, and picks an explanation text. Both branches end by
 * passing authorized days and that text to the dashboard. A calculation error shows an error, logs
 * the visits and yields empty text.
 */
package com.talrario.ui.start

import com.talrario.R
import com.talrario.calculation.CalculationError
import com.talrario.calculation.CalculationSuccess
import com.talrario.calculation.VisitCalculator
import com.talrario.data.entity.Visit
import org.threeten.bp.LocalDate
import timber.log.Timber

internal suspend fun StartActivity.updateCalculationInfo(visits: List<Visit>) {
    val result = VisitCalculator.calculateRemainingDays(visits, LocalDate.ofEpochDay(prefs.controlDate))
    val text = when (result) {
        is CalculationSuccess -> {
            remainingDays = result.value
            authorizedDays = VisitCalculator.calculateAuthorizedStay(LocalDate.ofEpochDay(prefs.controlDate), visits)
            gain = authorizedDays - remainingDays

            when {
                // For example, 10 remaining of 90 authorized gives the plural explanation for 10.
                // Zero or fully unused days give empty text. Negative days give overstay text, or
                // the error string when calculateOverstay returns null.
                remainingDays > 0 && authorizedDays > remainingDays ->
                    resources.getQuantityString(R.plurals.explanation_string, remainingDays.toInt(), remainingDays)
                remainingDays >= 0 ->
                    ""
                else ->
                    viewModel.calculateOverstay()?.let {
                        getString(R.string.overstay_string, resources.getQuantityString(R.plurals.day_string, it, it))
                    } ?: getString(R.string.overstay_error)
            }
        }
        is CalculationError -> {
            // Replaces any value from an earlier success, so the dashboard update below receives
            // -1 rather than a stale count.
            authorizedDays = -1
            showCalculationError()

            // log error in order to debug behavior
            Timber.e(result.error)
            tracker.logCorruptVisits(this, visits, result.error)
            ""
        }
    }
    binding.dashboard.update(authorizedDays, text)
}
