/*
 * Draws a horizontal bar with round ends that splits daysMax into three parts: days left,
 * additional days and spent days, each in its own color. Values come from XML attributes in init,
 * or otherwise stay at DEFAULTS, and init then builds the three paints from the color fields.
 * onDraw turns the day counts into x positions across the width minus one edge on each side,
 * paints the end circles first and then three rectangles over them. Saving and restoring instance
 * state carries only the three counts through SavedState.
 */
package com.talrario.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import com.talrario.R

class RemainingDaysIndicator @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    var daysMax: Int = DEFAULTS.DAYS_MAX
    var daysLeft: Int = DEFAULTS.DAYS_LEFT
    var daysAdditional: Int = DEFAULTS.DAYS_ADDITIONAL
    var daysSpentColor: Int = DEFAULTS.COLOR
    var daysLeftColor: Int = DEFAULTS.COLOR
    var daysAdditionalColor: Int = DEFAULTS.COLOR

    /**
     * Radius of the end circles and the side margin, in pixels: 10 dp, e.g. 30 px at a density of
     * 3.
     */
    private val edge = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULTS.EDGE_SIZE_DP, resources.displayMetrics)

    private lateinit var spentPaint: Paint
    private lateinit var leftPaint: Paint
    private lateinit var additionalPaint: Paint

    init {

        if (attrs != null) {
            // The typed array is recycled once all six values are read; the counts are not checked
            // against one another here.
            val a = context.obtainStyledAttributes(attrs, R.styleable.RemainingDaysIndicator)

            daysMax = a.getInteger(R.styleable.RemainingDaysIndicator_daysMax, DEFAULTS.DAYS_MAX)
            daysLeft = a.getInteger(R.styleable.RemainingDaysIndicator_daysLeft, DEFAULTS.DAYS_LEFT)
            daysAdditional = a.getInteger(R.styleable.RemainingDaysIndicator_daysAdditional, DEFAULTS.DAYS_ADDITIONAL)

            daysSpentColor = a.getColor(R.styleable.RemainingDaysIndicator_colorDaysSpent, DEFAULTS.COLOR)
            daysLeftColor = a.getColor(R.styleable.RemainingDaysIndicator_colorDaysLeft, DEFAULTS.COLOR)
            daysAdditionalColor = a.getColor(R.styleable.RemainingDaysIndicator_colorDaysAdditional, DEFAULTS.COLOR)
            a.recycle()
        }

        // The paints are made with or without attributes, so a view built in code draws too.
        spentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        spentPaint.style = Paint.Style.FILL
        spentPaint.color = daysSpentColor

        leftPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        leftPaint.style = Paint.Style.FILL
        leftPaint.color = daysLeftColor

        additionalPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        additionalPaint.style = Paint.Style.FILL
        additionalPaint.color = daysAdditionalColor

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Space of one edge is kept on the left and on the right
        val rectMax = (canvas.width - edge * 2).toFloat()
        // Height stays an Int; the circles are centered at half of it and the rectangles fill it
        // from top to bottom.
        val rectMaxHeight = canvas.height

        // if daysLeft == 0 the rectangle is extended by the edge
        val spentRect = (if (daysLeft == 0) edge else 0f) + rectMax * daysLeft / daysMax

        // Position of rectangle for additional days
        // NOTE: if the left rectangle is empty, it is moved by the edge
        val additionalOffset = spentRect + rectMax * daysAdditional / daysMax + if (spentRect > 0f) 0f else edge

        // Worked case: width 300 px and edge 30 give rectMax 240; with daysMax 100, daysLeft 50
        // and daysAdditional 20, spentRect is 120 and additionalOffset is 168, so the bars run
        // 30–120, 120–168 and 168–240. A daysMax of 0 makes these coordinates infinite or NaN
        // instead of throwing, since the division is in Float.
        when {
            // Some days are left
            daysLeft > 0 -> {
                // Draw left circle
                canvas.drawCircle(edge, rectMaxHeight / 2f, edge, leftPaint)

                // Draw right circle
                if (daysAdditional > 0 && daysLeft + daysAdditional == daysMax) {
                    // Additional days reach the end exactly, e.g. 70 left plus 30 additional of
                    // 100, so the right cap takes the additional color and the spent rectangle is
                    // empty.
                    canvas.drawCircle(rectMax, rectMaxHeight / 2f, edge, additionalPaint)
                } else if (daysLeft == daysMax) {
                    // Every day is still left, so the whole bar, right cap included, is
                    // left-colored.
                    canvas.drawCircle(rectMax, rectMaxHeight / 2f, edge, leftPaint)
                } else {
                    // Otherwise spent days end the bar and the cap matches them.
                    canvas.drawCircle(rectMax, rectMaxHeight / 2f, edge, spentPaint)
                }

            }
            // No days are left
            else -> {
                // Draw left circle
                canvas.drawCircle(edge, rectMaxHeight / 2f, edge, spentPaint)

                // Draw right circle
                canvas.drawCircle(rectMax, rectMaxHeight / 2f, edge, spentPaint)
            }
        }

        // Draw rectangles
        canvas.drawRect(RectF(edge, 0f, spentRect, rectMaxHeight.toFloat()), leftPaint)
        // The rectangles are drawn after the circles and cover their inner halves; with daysLeft 0
        // the left rectangle runs from edge to edge and so is empty.
        canvas.drawRect(RectF(spentRect, 0f, additionalOffset, rectMaxHeight.toFloat()), additionalPaint)
        // Ends at rectMax, the center of the right cap.
        canvas.drawRect(RectF(additionalOffset, 0f, rectMax, rectMaxHeight.toFloat()), spentPaint)
    }


    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()

        // Colors are not stored; after a restore they keep whatever the view was built with.
        val ss = SavedState(superState)
        ss.daysMax = daysMax
        ss.daysLeft = daysLeft
        ss.daysAdditional = daysAdditional
        return ss
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // State not made by this view is handed on unchanged to View.
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }

        super.onRestoreInstanceState(state.superState)
        daysMax = state.daysMax
        daysLeft = state.daysLeft
        daysAdditional = state.daysAdditional
    }

    /**
     * With these values the bar is all days left, and all three colors are white.
     */
    object DEFAULTS {
        const val DAYS_MAX: Int = 100
        const val DAYS_LEFT: Int = 100
        const val DAYS_ADDITIONAL: Int = 0
        val COLOR = Color.WHITE
        const val EDGE_SIZE_DP = 10f
    }

    companion object {
        const val STATE_DAYS_MAX = "state_days_max"
        const val STATE_DAYS_LEFT = "state_days_left"
        const val STATE_DAYS_ADDITIONAL = "state_days_additional"
    }

    /**
     * Parcel form of the three counts, wrapped around the View's own state.
     */
    class SavedState : BaseSavedState {
        var daysMax: Int = 0
        var daysLeft: Int = 0
        var daysAdditional: Int = 0

        constructor(superState: Parcelable?) : super(superState)

        /**
         * Reads the ints in the same order writeToParcel writes them; changing one order without
         * the other mixes up the fields.
         */
        private constructor(parcel: Parcel) : super(parcel) {
            daysMax = parcel.readInt()
            daysLeft = parcel.readInt()
            daysAdditional = parcel.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            // The parent state is written first, so the super call in the parcel constructor
            // consumes it before the three ints are read.
            super.writeToParcel(out, flags)
            out.writeInt(daysMax)
            out.writeInt(daysLeft)
            out.writeInt(daysAdditional)
        }

        /**
         * No file descriptors are written, so no content flags are set.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Named CREATOR so the framework finds the static CREATOR field that Parcelable requires.
         */
        companion object CREATOR : Parcelable.Creator<SavedState> {
            override fun createFromParcel(parcel: Parcel): SavedState {
                return SavedState(parcel)
            }

            override fun newArray(size: Int): Array<SavedState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
