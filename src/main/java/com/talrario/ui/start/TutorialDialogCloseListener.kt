package com.talrario.ui.start

/**
 * Told when the person closes a TutorialDialog with its button.
 */
interface TutorialDialogCloseListener {
    fun onTutorialDialogClosed()
}
