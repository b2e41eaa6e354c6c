package com.talrario.ui.start.stamps

import com.talrario.data.entity.Visit

/**
 * Taps on a visit row: a long press toggles its selection, a click opens it for editing.
 */
interface VisitOnClickedListener {
    fun onLongPress(position: Int)

    fun onClicked(position: Int, visit: Visit, beyondCalculationPeriod: Boolean)
}
