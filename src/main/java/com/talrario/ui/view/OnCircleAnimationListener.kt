package com.talrario.ui.view

/**
 * Receives each value the ProgressCircleView passes while it fills.
 */
interface OnCircleAnimationListener {
    fun onCircleAnimation(currentAnimationValue: String)
}
