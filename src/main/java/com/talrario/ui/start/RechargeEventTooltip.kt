/*
 * Shows a small popup that explains a recharge event in the planner. The constructor inflates its
 * layout, sets it as content and wraps it to its content size. It then fills two text views from
 * string resources: one with the planned date, the real date and the day balance, and one with the
 * condition tied to the planned date. Any tap on the content dismisses the popup.
 */
package com.talrario.ui.start

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.PopupWindow
import com.talrario.R
import com.talrario.databinding.PopupRechargeEventTooltipBinding
import com.talrario.utils.layoutInflater

class RechargeEventTooltip(val context: Context,
                           plannedRechargeDate: String,
                           realRechargeDate: String,
                           currentBalance: Long) : PopupWindow(context) {

    private val binding: PopupRechargeEventTooltipBinding =
        PopupRechargeEventTooltipBinding.inflate(context.layoutInflater)

    init {
        // make it dismissible after user interaction
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // A PopupWindow only dismisses on outside touches when it has a background drawable, which
        // is why a transparent one is set above.
        isOutsideTouchable = true
        // Being focusable also lets the back key dismiss the popup.
        isFocusable = true

        // set content view
        contentView = binding.root

        // set width and height
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Wrap content means the popup's size follows the tooltip text.
        width = ViewGroup.LayoutParams.WRAP_CONTENT

        // dismiss on tap
        binding.root.setOnClickListener { dismiss() }

        // setup tooltip
        binding.tooltipRechargeDate.text = context.getString(
            R.string.planner_tooltip_recharge_date,
            plannedRechargeDate,
            realRechargeDate,
            context.resources.getQuantityString(R.plurals.day_string, currentBalance.toInt(), currentBalance)
        )
        // The condition text reuses only the planned date.
        binding.tooltipRechargeCondition.text = context.getString(
            R.string.planner_tooltip_recharge_condition, plannedRechargeDate
        )
    }

}
