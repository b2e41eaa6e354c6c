/*
 * Displays recharge events in a RecyclerView, with the whole list replaced on each updateEvents
 * call. Each row shows the recharge and total messages. When the event's delta is positive, the
 * row also shows a hint icon, and tapping the date container opens a RechargeEventTooltip
 * comparing planned and real dates.
 */
package com.talrario.ui.start.planner

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talrario.R
import com.talrario.data.entity.RechargeEvent
import com.talrario.ui.start.RechargeEventTooltip
import com.talrario.utils.LocaleManager

internal class RechargeEventsAdapter : RecyclerView.Adapter<RechargeEventsAdapter.RechargeEventViewHolder>() {

    /**
     * A private copy, so later changes to the caller's list do not reach the rows.
     */
    private val mRechargeEventsList = ArrayList<RechargeEvent>()

    fun updateEvents(rechargeEvents: List<RechargeEvent>) {
        mRechargeEventsList.clear()
        mRechargeEventsList.addAll(rechargeEvents)
        // Full refresh: every row is rebound, with no item animations.
        notifyDataSetChanged()
    }

    inner class RechargeEventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var rechargeMessage: TextView = view.findViewById(R.id.recharge_message)
        var plannedRechargeDate: TextView = view.findViewById(R.id.planned_recharge_date)
        var plannedRechargeDateHint: ImageView = view.findViewById(R.id.planned_recharge_date_hint)
        var plannedRechargeDateContainer: View = view.findViewById(R.id.planned_recharge_date_container)
        var totalMessage: TextView = view.findViewById(R.id.total_message)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RechargeEventViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.recharge_event_row, parent, false)

        return RechargeEventViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RechargeEventViewHolder, position: Int) {
        mRechargeEventsList[position].let { item ->
            holder.rechargeMessage.text = item.rechargeMessage
            holder.plannedRechargeDate.text = item.plannedRechargeDate

           // Holders are recycled, so the else branch must clear the icon and listener, or a
           // reused row would keep the previous item's tooltip.
           if (item.delta > 0) {
               holder.plannedRechargeDateHint.visibility = View.VISIBLE
               holder.plannedRechargeDateContainer.setOnClickListener {
                val rechargeEventTooltip = RechargeEventTooltip(it.context,
                    item.plannedRechargeDate,
                    item.realRechargeDate,
                    item.delta)

                // The offset centres the tooltip on the date text. Example: with a 200px tooltip
                // and an 80px date, LTR gives -100 + 40 = -60 and the "ar" branch gives -100 - 40
                // = -140.
                val adjustHorizontalOffset: Int
                // Only the language code "ar" takes the right-to-left branch.
                if (LocaleManager.getLanguage() == "ar") { // right-to-left locale
                    adjustHorizontalOffset = -(rechargeEventTooltip.context.resources.getDimension(R.dimen.remainder_tooltip_width) / 2).toInt() - (holder.plannedRechargeDate.width / 2)
                } else {
                    adjustHorizontalOffset = -(rechargeEventTooltip.context.resources.getDimension(R.dimen.remainder_tooltip_width) / 2).toInt() + (holder.plannedRechargeDate.width / 2)
                }
                rechargeEventTooltip.showAsDropDown(holder.plannedRechargeDate, adjustHorizontalOffset, 0)
            }} else {
               holder.plannedRechargeDateHint.visibility = View.GONE
               holder.plannedRechargeDateContainer.setOnClickListener(null)
           }
            holder.totalMessage.text = item.totalMessage
        }
    }

    override fun getItemCount(): Int {
        return mRechargeEventsList.size
    }
}
