/*
 * Wraps PopupWindow display calls with defaulted arguments. It also shows a ListPopupWindow on top
 * of its anchor, reaching its inner PopupWindow by reflection.
 */
package com.talrario.utils.extensions

import android.view.Gravity
import android.view.View
import android.widget.PopupWindow
import androidx.appcompat.widget.ListPopupWindow

fun PopupWindow.showAsDropDownCompat(
    anchorView: View, gravity: Int = Gravity.NO_GRAVITY, x: Int = 0, y: Int = 0
) {
    // The platform method takes the offsets before gravity, so the arguments are reordered here.
    this.showAsDropDown(anchorView, x, y, gravity)
}

fun PopupWindow.showAtLocationCompat(
    anchorView: View,
    gravity: Int = Gravity.NO_GRAVITY,
    x: Int = 0,
    y: Int = 0
) {
    this.showAtLocation(anchorView, gravity, x, y)
}

val ListPopupWindow.popUpWindow: PopupWindow?
    get() = try {
        // getDeclaredField looks only at the runtime class itself, so a subclass instance lacks
        // the field and gets null. Any reflection failure gives null as well.
        val field = javaClass.getDeclaredField("mPopup")
        field.isAccessible = true
        field[this] as PopupWindow

    } catch (e: Exception) {
        null
    }

fun ListPopupWindow.showAsOverlay() {
    val anchor = anchorView

    if (anchor == null) {
        show()
        return
    }

    // A negative offset equal to the anchor height lifts a drop-down list up so it covers the
    // anchor.
    verticalOffset = -anchor.height
    show()

    popUpWindow?.let { popUp ->
        if (popUp.isAboveAnchor) {
            verticalOffset = anchor.height
            show()
        }
    }
}
