/*
 * Shows a small popup with two day counts: the days remaining, and an additional count prefixed
 * with "+ ". Both are formatted through the day_string plural resource. All setup happens in the
 * constructor, so the caller only has to show the popup. It closes when it or the area outside it
 * is touched.
 */
package com.talrario.ui.start

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.PopupWindow
import com.talrario.R
import com.talrario.databinding.PopupRemainingDaysTooltipBinding
import com.talrario.utils.layoutInflater

class RemainingDaysTooltip constructor(val context: Context,daysLeft:Long,daysAdditional:Long) : PopupWindow(context) {
    private val binding: PopupRemainingDaysTooltipBinding = PopupRemainingDaysTooltipBinding.inflate(context.layoutInflater)
    init {
        // The transparent background leaves only the inflated layout visible.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = true
        isFocusable = true
        contentView = binding.root
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        // Tapping the tooltip closes it
        binding.root.setOnClickListener {
            dismiss()
        }
        binding.remainderDaysLeft.text =
            context.resources.getQuantityString(R.plurals.day_string, daysLeft.toInt(), daysLeft)
        binding.remainderDaysAdditional.text =
            "+ " + context.resources.getQuantityString(R.plurals.day_string, daysAdditional.toInt(), daysAdditional)
    }
}
