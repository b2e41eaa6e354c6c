package com.talrario.ui.start

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Reads the image an image picker returned; null when nothing was picked.
 */
object ImagePicker {
    fun getImageFromResult(context: Context, resultCode: Int, data: Intent?): Bitmap? {
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) return null
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }
}
