package com.talrario.ui.profiles

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/**
 * The drawer header's dropdown button; isActive tells whether the profile panel is open.
 */
class StatefulImageButton(context: Context, attrs: AttributeSet?) : AppCompatImageButton(context, attrs) {
    var isActive = false
}
