/*
 * Shows a list of visits in a RecyclerView and tracks which rows the user has selected. New lists
 * go through an AsyncListDiffer keyed on visit id and user id, and each submission first
 * recomputes the period start from the stored control date. Selection is a position-keyed sparse
 * set; only toggleSelection and clearSelections redraw rows, so callers of the other selection
 * setters refresh the view themselves. Selected visits whose future start or end date has now
 * arrived are reported as confirmable.
 */
package com.talrario.ui.start.stamps

import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.talrario.data.Prefs
import com.talrario.data.entity.Visit
import com.talrario.databinding.ItemVisitBinding
import com.talrario.ui.Constants
import org.threeten.bp.LocalDate

class VisitAdapter(
    private val prefs: Prefs,
    private val visitListUpdateCallback: VisitListUpdateCallback,
    private val listener: VisitOnClickedListener? = null
) : RecyclerView.Adapter<VisitAdapter.VisitViewHolder>() {

    private val asyncDifferConfig: AsyncDifferConfig<Visit> =
        AsyncDifferConfig.Builder(VISIT_COMPARATOR).build()
    /**
     * Diff results go to visitListUpdateCallback, not straight to this adapter, so row updates
     * depend on that callback.
     */
    private val differ: AsyncListDiffer<Visit> =
        AsyncListDiffer(visitListUpdateCallback, asyncDifferConfig)

    /**
     * The control date is an epoch day; with a control day of 100 and a period length of 30,
     * periodStart is epoch day 70.
     */
    private var periodStart: LocalDate =
        LocalDate.ofEpochDay(prefs.controlDate).minusDays(Constants.CALCULATION_PERIOD_LENGTH)
    /**
     * Keys are adapter positions, not visit ids, so a key refers to whatever visit is at that
     * position in the current list.
     */
    private var selectedItems = SparseBooleanArray()

    /**
     * A visit with a null id reports item id 0.
     */
    override fun getItemId(position: Int): Long = getItem(position).id?.toLong() ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VisitViewHolder {
        val binding =
            ItemVisitBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VisitViewHolder(binding)
    }

    override fun onBindViewHolder(holder: VisitViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, periodStart, isItemSelected(position), position == itemCount - 1, listener)
    }

    /**
     * periodStart is refreshed before diffing, so rows bound after this call use the current
     * control date.
     */
    fun submitList(list: List<Visit>) {
        periodStart = LocalDate.ofEpochDay(prefs.controlDate)
            .minusDays(Constants.CALCULATION_PERIOD_LENGTH)
        differ.submitList(list)
    }

    fun getItem(position: Int): Visit = differ.currentList[position]

    override fun getItemCount(): Int = differ.currentList.size

    /**
     * Passing false clears silently, leaving the caller to refresh the rows.
     */
    fun clearSelections(update: Boolean = true) {
        selectedItems.clear()
        if (update) notifyDataSetChanged()
    }

    fun clearSelection(position: Int) {
        selectedItems.delete(position)
    }

    /**
     * Replaces the whole selection and does not notify; duplicate positions collapse into one key.
     */
    fun setSelections(selectedItemsPositions: List<Int>) {
        selectedItems.clear()
        for (number in selectedItemsPositions) {
            selectedItems.put(number, true)
        }
    }

    fun toggleSelection(position: Int) {
        if (selectedItems[position, false]) selectedItems.delete(position)
        else selectedItems.put(position, true)
        notifyItemChanged(position)
    }

    fun getSelectedItemCount(): Int = selectedItems.size()

    /**
     * SparseBooleanArray keeps keys sorted, so positions come back in ascending order.
     */
    fun getSelectedItemsPositions(): MutableList<Int> {
        val list = ArrayList<Int>(selectedItems.size())
        for (i in 0 until selectedItems.size()) {
            list.add(selectedItems.keyAt(i))
        }
        return list
    }

    val confirmableItemsCount: Int get() = getConfirmableItems().size

    fun getConfirmableItems(): List<Visit> = getSelectedItems().filter { isRemoveLabelCandidate(it) }

    /** Возвращает список выделенных визитов */
    fun getSelectedItems(): List<Visit> {
        val list = ArrayList<Visit>(selectedItems.size())
        for (i in 0 until selectedItems.size()) {
            // Each stored position must still be inside the current list, or getItem throws.
            list.add(getItem(selectedItems.keyAt(i)))
        }
        return list
    }

    fun isItemSelected(position: Int): Boolean = selectedItems[position, false]

    /** Проверяет, стала ли будущая дата начала или окончания визита уже наступившей. */
    private fun isRemoveLabelCandidate(v: Visit): Boolean {
        // A visit flagged isFutureStart whose startDate is today or earlier counts; a null endDate
        // never makes the end side count.
        val now = LocalDate.now()
        val startTail = v.isFutureStart && !v.startDate.isAfter(now)
        val endTail = v.isFutureEnd && (v.endDate?.let { !it.isAfter(now) } ?: false)
        return startTail || endTail
    }

    class VisitViewHolder(val binding: ItemVisitBinding) :
        RecyclerView.ViewHolder(binding.root) {

        var isAppendingToBottom = false
        var isFutureStart = false
        var isFutureEnd = false

        fun bind(
            visit: Visit,
            periodStart: LocalDate,
            isSelected: Boolean,
            isLast: Boolean,
            listener: VisitOnClickedListener?
        ) {
            isAppendingToBottom = isLast
            isFutureStart = visit.isFutureStart
            isFutureEnd = visit.isFutureEnd
            // A visit ending before periodStart is outdated; with no end date it is never
            // outdated.
            val isOutdated = visit.endDate?.isBefore(periodStart) ?: false
            binding.visitView.setVisit(visit, isOutdated)
            binding.visitView.setOnClickListener {
                listener?.onClicked(position, visit, isOutdated)
            }
            binding.visitView.setOnLongClickListener {
                // Long presses on outdated visits are ignored but still consumed by returning
                // true.
                if (!isOutdated) listener?.onLongPress(absoluteAdapterPosition)
                true
            }
            binding.visitView.isSelected = isSelected
        }
    }

    companion object {
        private val VISIT_COMPARATOR: DiffUtil.ItemCallback<Visit> =
            object : DiffUtil.ItemCallback<Visit>() {
                // Two visits are the same row only when both id and userId match.
                override fun areItemsTheSame(oldVisit: Visit, newVisit: Visit): Boolean =
                    oldVisit.id == newVisit.id && oldVisit.userId == newVisit.userId

                // Fields outside this list never cause a rebind when they change.
                override fun areContentsTheSame(oldVisit: Visit, newVisit: Visit): Boolean {
                    return newVisit.id == oldVisit.id
                            && newVisit.userId == oldVisit.userId
                            && newVisit.title == oldVisit.title
                            && newVisit.startDate == oldVisit.startDate
                            && newVisit.endDate == oldVisit.endDate
                            && newVisit.isFutureStart == oldVisit.isFutureStart
                            && newVisit.isFutureEnd == oldVisit.isFutureEnd
                }
            }
    }
}
