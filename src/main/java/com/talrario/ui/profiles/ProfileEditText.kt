package com.talrario.ui.profiles

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * A profile row's name field, linked to the row's add/remove button.
 */
class ProfileEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    var actionButton: ProfileActionButton? = null
}
