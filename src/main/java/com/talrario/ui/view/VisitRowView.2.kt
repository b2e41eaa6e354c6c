package com.talrario.ui.view

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.widget.ImageView

/**
 * Afiseaza imaginea alb-negru si semitransparenta sau o readuce la normal.
 *
 * @param apply true pentru alb-negru, false pentru culori.
 */
fun ImageView.grayscale(apply: Boolean) {
    if (apply) {
        val matrix = ColorMatrix()
        // Saturation 0 turns every color gray.
        matrix.setSaturation(0f)
        colorFilter = ColorMatrixColorFilter(matrix)
        // 128 of 255 is about half opacity; 255 below restores full opacity.
        imageAlpha = 128
    } else {
        colorFilter = null
        imageAlpha = 255
    }
}
