package com.talrario.ui.start.listeners

import android.view.KeyEvent
import android.view.View

/**
 * Enter ends the edit: the field loses focus, and its focus listener commits the text and hides
 * the keyboard.
 */
class EditKeyListener : View.OnKeyListener {
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_ENTER) return false
        if (event.action == KeyEvent.ACTION_UP) view.clearFocus()
        return true
    }
}
