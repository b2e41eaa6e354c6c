/*
 * Reads the display's current height in pixels from a context's resources.
 */
package com.talrario.utils

import android.content.Context

object ScreenUtils {
    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
