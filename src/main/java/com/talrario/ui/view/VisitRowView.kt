/*
 * Shows one visit as a row: entry and exit stamps with formatted dates, an optional title and a
 * day count. setVisit fills the inflated VisitRowBinding from a Visit, taking the control date
 * from Prefs injected through Koin to count open visits and to trim visits that start before the
 * calculation period. createAnimations builds, but does not start, a squeeze-and-widen animation
 * that swaps the shown entry date. A Listener can be stored with setListener. The grayscale
 * extension dims an ImageView by removing its saturation and halving its alpha.
 */
package com.talrario.ui.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.talrario.R
import com.talrario.data.Prefs
import com.talrario.data.entity.Visit
import com.talrario.databinding.VisitRowBinding
import com.talrario.ui.Constants

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

class VisitRowView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), KoinComponent {

    val binding: VisitRowBinding

    val entryStampView: EntryStampView get() = binding.entryStamp
    val exitStampView: ExitStampView get() = binding.exitStamp
    val visitTitle: TextView get() = binding.visitTitle

    private var listener: Listener? = null
    /**
     * Resolved lazily on first use, which happens in setVisit.
     */
    private val prefs: Prefs by inject()
    private val mAccelerateInterpolator = AccelerateInterpolator()
    private val mDecelerateInterpolator = DecelerateInterpolator()

    init {
        // attachToParent is true, so the inflated layout becomes this RelativeLayout's children.
        binding = VisitRowBinding.inflate(LayoutInflater.from(context), this, true)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * visitBeyondCalculationPeriod is only passed on to both stamps.
     */
    fun setVisit(visit: Visit, visitBeyondCalculationPeriod: Boolean = false) {
        binding.entryStamp.update(visit.startDate.format(DateTimeFormatter.ofPattern(resources.getString(R.string.date_pattern_no_ending))),
                visit.entryStampType, visit.isFutureStart, visitBeyondCalculationPeriod)
        if (visit.endDate != null) {
            binding.exitStamp.update(visit.endDate.format(DateTimeFormatter.ofPattern(resources.getString(R.string.date_pattern_no_ending))),
                    visit.exitStampType, visit.isFutureEnd, visitBeyondCalculationPeriod)
        } else {
            // An open visit shows the unfinished text, takes its future flag from the start date
            // and leaves the stamp type at the default of update.
            binding.exitStamp.update(resources.getString(R.string.unfinished_date),
                    isFuture = visit.isFutureStart, isBeyondCalculationPeriod = visitBeyondCalculationPeriod)
        }
        var days = visit.duration

        // A duration of -1 is counted up to the control date
        if (days.toInt() == -1) {
            // Both ends are counted: a visit starting two days before the control date gives 2 + 1
            // = 3 days.
            days = visit.startDate.until(LocalDate.ofEpochDay(prefs.controlDate), ChronoUnit.DAYS) + 1
        }

        // Counting only the days within the calculation period before the control date
        val offset = LocalDate.ofEpochDay(prefs.controlDate).minus(Constants.CALCULATION_PERIOD_LENGTH, ChronoUnit.DAYS)
        // Only finished visits that start before offset and end on or after it are trimmed, and
        // the full count stays visible, struck through. E.g. ending four days after offset gives 4
        // + 1 = 5 counted days.
        if (visit.startDate.isBefore(offset) && visit.endDate != null && (visit.endDate.isEqual(offset) || visit.endDate.isAfter(offset))) {
            binding.actualDuration.text = days.toString()
            binding.actualDuration.paintFlags = binding.actualDuration.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            binding.actualDuration.visibility = View.VISIBLE
            days = offset.until(visit.endDate, ChronoUnit.DAYS) + 1
        } else {
            // Hidden in every other case, so a row set again does not keep an earlier
            // struck-through count.
            binding.actualDuration.visibility = View.GONE
        }
        // days.toInt() picks the plural form, and days fills in the number shown.
        binding.visitDuration.text = resources.getQuantityString(R.plurals.day_string, days.toInt(), days)

        if (visit.isFutureStart || visit.isFutureEnd) {
            // Visits with a future start or end are shown faded.
            binding.visitDuration.alpha = 0.6f
        } else {
            binding.visitDuration.alpha = 1f
        }

        // Visit title
        if (visit.title.isNullOrEmpty()) {
            binding.visitTitle.visibility = View.GONE
        } else {
            binding.visitTitle.text = visit.title
            binding.visitTitle.visibility = View.VISIBLE
        }
    }

    fun createAnimations(oldEntryDate: LocalDate, newEntryDate: LocalDate): AnimatorSet {
        val entryDate = binding.entryStamp.entryDate
        // With a single value, ofFloat animates scaleX from its current value to 0, squeezing the
        // date to nothing over 300 ms.
        val collapseAnimator = ObjectAnimator.ofFloat(entryDate, "scaleX", 0f).apply {
            duration = 300
            interpolator = mAccelerateInterpolator
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    entryDate.text = oldEntryDate.format(DateTimeFormatter.ofPattern(resources.getString(R.string.date_pattern_no_ending)))
                }

                override fun onAnimationEnd(animation: Animator) {
                    // The text changes while scaleX is 0, so the swap cannot be seen.
                    entryDate.text = newEntryDate.format(DateTimeFormatter.ofPattern(resources.getString(R.string.date_pattern_no_ending)))
                }
            })
        }
        // Then widens back from 0 to 1 over another 300 ms, for 600 ms in all.
        val expandAnimator = ObjectAnimator.ofFloat(entryDate, "scaleX", 1f).apply {
            duration = 300
            interpolator = mDecelerateInterpolator
        }

        val sequence = AnimatorSet().apply {
            playSequentially(collapseAnimator, expandAnimator)
        }
        // The two-step sequence is wrapped in an outer set, which the caller must start.
        return AnimatorSet().apply {
            playTogether(sequence)
        }
    }

    interface Listener {
        fun onDelete()

        fun onEdit()
    }
}

/**
 * Afiseaza imaginea alb-negru si semitransparenta sau o readuce la normal.
 *
 * @param apply true pentru alb-negru, false pentru culori.
 */
fun ImageView.grayscale(apply: Boolean) {
    // Saturation 0 turns colors to gray, and imageAlpha 128 of 255 makes the image about half
    // transparent.
    if (apply) {
        val matrix = ColorMatrix()
        matrix.setSaturation(0f)
        colorFilter = ColorMatrixColorFilter(matrix)
        imageAlpha = 128
    } else {
        // Clearing the filter and setting alpha back to 255 undoes both effects.
        colorFilter = null
        imageAlpha = 255
    }
}
