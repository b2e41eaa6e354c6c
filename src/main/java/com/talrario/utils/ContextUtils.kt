/*
 * Extensions on Context that find the hosting Activity, get an inflater and read colors from
 * resources or the current theme; none of them keep state.
 */
@file:JvmName("ContextUtils")

package com.talrario.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.TypedValue
import android.view.LayoutInflater
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun Context.getActivity(): Activity? {
    var context = this
    // Unwraps nested wrappers until an Activity turns up; if the chain ends first, the result is
    // null.
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    return null
}

val Context.layoutInflater: LayoutInflater
    get() {
        return LayoutInflater.from(this)
    }

fun Context.getColorCompat(@ColorRes id: Int) = ContextCompat.getColor(this, id)

fun Context.getAttrColor(@AttrRes id: Int): Int {
    val typedValue = TypedValue()
    // The result of resolveAttribute is ignored, so an attribute that does not resolve yields the
    // TypedValue default data of 0.
    theme.resolveAttribute(id, typedValue, true)
    return typedValue.data
}
