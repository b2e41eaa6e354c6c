package com.talrario.ui.start.listeners

import android.view.View
import com.talrario.ui.details.VisitDataActivity

/**
 * Hides the keyboard when the visit title field loses focus.
 */
class VisitTitleEditFocusChangeListener(private val activity: VisitDataActivity) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (!hasFocus) activity.hideKeyboard()
    }
}
