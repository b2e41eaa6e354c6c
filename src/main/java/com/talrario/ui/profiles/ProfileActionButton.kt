package com.talrario.ui.profiles

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/**
 * A profile row's add/remove button, linked to the row's name field.
 */
class ProfileActionButton(context: Context, attrs: AttributeSet?) : AppCompatImageButton(context, attrs) {
    var editText: ProfileEditText? = null
}
