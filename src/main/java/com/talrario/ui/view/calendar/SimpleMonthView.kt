/*
 * Draws one calendar month as a custom Android view: a title, weekday labels, and a grid of day
 * numbers marked with bars and circles for visits (start and optional end dates) and for the
 * current selection, plus a count badge where one-day visits share a date with other visits.
 * setMonthParams must run before layout and drawing, because it fixes the month, year, week start,
 * row count and selection dates that onMeasure, onDraw and getDayFromLocation read. Each onDraw
 * pass rebuilds per-day DayData lists in drawMonthNums, classifying every day against visits, the
 * calculation period taken from preferences and the selection, and then paints them. onTouchEvent
 * reads the lists from the last draw to decide whether a tapped day goes to the OnDayClickListener
 * or triggers a dialog or toast instead.
 */
package com.talrario.ui.view.calendar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.talrario.R
import com.talrario.Tracker
import com.talrario.calculation.VisitCalculator
import com.talrario.data.Prefs
import com.talrario.ui.Constants
import com.talrario.ui.purchase.PurchaseActivity
import java.security.InvalidParameterException
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.threeten.bp.LocalDate

/**
 * Sizes, colours and flags come from the TypedArray during construction. Prefs and Tracker are
 * injected through Koin and read by property initializers, so Koin must already be started when
 * the view is built.
 */
class SimpleMonthView(context: Context, typedArray: TypedArray) : View(context), KoinComponent {
    companion object {
        /**
         * These sizes live in the companion, so every new instance's init overwrites them for all
         * SimpleMonthView instances; views built from different TypedArray values all draw with
         * the values of the most recently constructed one.
         */
        protected var DAY_SELECTED_CIRCLE_SIZE = 0
        protected var MINI_DAY_NUMBER_TEXT_SIZE = 0
        protected var MONTH_LABEL_TEXT_SIZE = 0
        protected var MONTH_DAY_LABEL_TEXT_SIZE = 0
        protected var MONTH_HEADER_SIZE = 0
        /**
         * DAY_SEPARATOR_WIDTH is subtracted from the first row's text baseline in drawMonthNums;
         * MIN_HEIGHT is the floor applied to a row height passed through setMonthParams.
         */
        protected var DAY_SEPARATOR_WIDTH = 1
        protected var MIN_HEIGHT = 10

        /**
         * DEFAULT_HEIGHT is only the row height before init replaces it; DEFAULT_NUM_ROWS divides
         * the configured calendar height into rows and is the row count that reuse restores.
         */
        protected var DEFAULT_HEIGHT = 32
        protected val DEFAULT_NUM_ROWS = 6

        /**
         * Keys of the map passed to setMonthParams. Month values are zero-based (0 is January),
         * week start is a Calendar.DAY_OF_WEEK constant, and SIMPLE_DATE_SELECTOR equal to 1 turns
         * on control-date mode.
         */
        const val VIEW_PARAMS_HEIGHT = "height"
        const val VIEW_PARAMS_SELECTED_BEGIN_DAY = "selected_begin_day"
        const val VIEW_PARAMS_SELECTED_LAST_DAY = "selected_last_day"
        const val VIEW_PARAMS_SELECTED_BEGIN_MONTH = "selected_begin_month"
        const val VIEW_PARAMS_SELECTED_LAST_MONTH = "selected_last_month"
        const val VIEW_PARAMS_SELECTED_BEGIN_YEAR = "selected_begin_year"
        const val VIEW_PARAMS_SELECTED_LAST_YEAR = "selected_last_year"
        const val VIEW_PARAMS_YEAR = "year"
        const val VIEW_PARAMS_MONTH = "month"
        const val VIEW_PARAMS_WEEK_START = "week_start"
        const val SIMPLE_DATE_SELECTOR = "simple_date_selector"
    }

    /**
     * Drawing style of a day cell. START and END draw a circle with a bar toward the rest of the
     * visit, MIDDLE draws only a bar, the INTERMEDIARY variants mark days where a visit or the
     * selection meets another visit, SINGLE_DAY draws a circle with no bar, NORMAL draws plain
     * text and INACTIVE draws greyed text.
     */
    enum class Type {
        START, INTERMEDIARY_START, INTERMEDIARY_START_SINGLE_DAY, MIDDLE, INTERMEDIARY_MIDDLE_SINGLE_DAY, END, INTERMEDIARY_END, INTERMEDIARY_END_SINGLE_DAY, SINGLE_DAY, NORMAL, INACTIVE
    }

    /**
     * Column of a cell in the grid; LEFT is the first column and RIGHT the last, and both stop
     * bars from reaching past the outer edge of the grid.
     */
    enum class Position {
        LEFT, MIDDLE, RIGHT
    }

    /**
     * Horizontal inset of the grid on both sides; this class only reads it and never assigns it
     * after its initial 0.
     */
    protected var mPadding = 0

    private val prefs: Prefs by inject()
    private val tracker: Tracker by inject()

    /**
     * Control-date mode, set from SIMPLE_DATE_SELECTOR; in it, days before today and days before
     * the end of any visit become unselectable, and taps on them produce explanatory toasts.
     */
    private var isControlDateEnabled = false

    /**
     * Number of pixels in one density-independent pixel on this display.
     */
    private val dp: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)

    protected var mCurrentDayTextColor = 0
    protected var mMonthTextColor = 0
    protected var mDayTextColor = 0
    protected var mDayNumColor = 0
    protected var mPreviousDayColor = 0
    protected var mSelectedDaysColor = 0
    protected var mMonthTitleBGColor = 0

    protected var mDrawRect: Boolean? = null
    /**
     * mDayLabelCalendar is scratch space for resolving weekday names; mCalendar holds the first
     * day of the shown month and feeds both the title and the weekday of day 1.
     */
    private val mDayLabelCalendar: Calendar = Calendar.getInstance()
    private val mCalendar: Calendar = Calendar.getInstance()

    /**
     * Last day that counts as active. With future trips on, the control date is moved forward by
     * FUTURE_DATES_MAX_SCROLL_DAYS and rounded up to the end of that month, e.g. a result landing
     * on 5 June becomes 30 June; otherwise it is the control date itself. It is computed once per
     * instance, so a preference change only shows up in newly built views.
     */
    val calculationPeriodEnd = if (prefs.futureTripsSwitch) {
        val date = LocalDate.ofEpochDay(prefs.controlDate).plusDays(Constants.FUTURE_DATES_MAX_SCROLL_DAYS)
        date.withDayOfMonth(date.lengthOfMonth())
    } else {
        LocalDate.ofEpochDay(prefs.controlDate)
    }

    /**
     * First active day; days before it, like days after calculationPeriodEnd, are drawn INACTIVE
     * by drawMonthNums.
     */
    val calculationPeriodStart = VisitCalculator.getCalculationPeriodStart(LocalDate.ofEpochDay(prefs.controlDate))

    private var controlIconPaint: Paint? = null

    /**
     * All lateinit paints are created by initView, which the init block calls, so they exist
     * before any draw.
     */
    protected lateinit var mMonthDayLabelPaint: Paint
    protected lateinit var mMonthTitleBGPaint: Paint
    protected lateinit var mMonthTitlePaint: Paint

    private lateinit var dayInactivePaint: Paint
    private lateinit var dayActivePaint: Paint
    private lateinit var dayVisitBoundaryPaint: Paint
    private lateinit var dayTodayPaint: Paint

    private lateinit var visitPaint: Paint
    private lateinit var visitBoundaryPaint: Paint
    private lateinit var visitCurrentPaint: Paint
    private lateinit var visitCurrentBoundaryPaint: Paint

    private lateinit var singleDayBadgeTextPaint: Paint
    private lateinit var singleDayBadgeBkgBorderPaint: Paint

    /**
     * Row count used by onMeasure; setMonthParams recomputes it and reuse restores the default.
     */
    private var mNumRows = DEFAULT_NUM_ROWS
    /**
     * shortWeekdays is indexed by Calendar.DAY_OF_WEEK values, which is how drawMonthDayLabels
     * looks up label text.
     */
    private val mDateFormatSymbols = DateFormatSymbols()

    /**
     * Each pair is a visit start and its end; a null end marks an open-ended visit that covers
     * every later day, and an end equal to the start marks a one-day visit. The caller sets this
     * before drawing, and its order matters because later visits overwrite the day type set by
     * earlier ones.
     */
    var visits: List<Pair<LocalDate, LocalDate?>> = ArrayList()
    /**
     * Built by setMonthParams from the selected begin and last fields, and read on every draw to
     * mark the selected range as current.
     */
    var selectionStartDate: LocalDate? = null
    var selectionEndDate: LocalDate? = null

    /**
     * Rebuilt on every draw. onTouchEvent looks up tapped days here, so before the first draw
     * every day counts as unselectable.
     */
    private var visitsDrawData = mutableListOf<DayData>()
    /**
     * Days that get a small count badge, filled during the first pass of drawMonthNums and painted
     * last.
     */
    private var singleDayData = mutableListOf<DayData>()

    /**
     * Per-day draw record. x is the cell's horizontal centre and y the text baseline; current
     * marks days in the selection, selectable decides whether a tap reaches the listener, and
     * count is the number shown in the badge.
     */
    data class DayData(
        var date: LocalDate,
        var x: Float = 0f,
        var y: Float = 0f,
        var position: Position = Position.MIDDLE,
        var type: Type = Type.NORMAL,
        var current: Boolean = false,
        var selectable: Boolean = true,
        var count: Int = 1
    )

    /**
     * mIsPrev, mHasToday and mToday are set by setMonthParams by comparing the days of this month
     * with calculationPeriodEnd.
     */
    protected var mIsPrev: Boolean = false
    protected var mMonth: Int = 0
    protected var mWidth = 0
    protected var mYear: Int = 0

    protected var mHasToday = false
    /**
     * A value of -1 means the field was never supplied; setMonthParams builds a selection date
     * only when the matching month is 0 or more.
     */
    protected var mSelectedBeginDay = -1
    protected var mSelectedLastDay = -1
    protected var mSelectedBeginMonth = -1
    protected var mSelectedLastMonth = -1
    protected var mSelectedBeginYear = -1
    protected var mSelectedLastYear = -1
    protected var mToday = -1
    /**
     * mWeekStart is a Calendar.DAY_OF_WEEK value for the first column; mNumDays is the column
     * count and mNumCells becomes the number of days in the month once setMonthParams has run.
     */
    protected var mWeekStart = Calendar.SUNDAY
    protected var mNumDays = 7
    protected var mNumCells = mNumDays
    /**
     * Pixel height of one grid row; init derives it from the configured calendar height and a
     * height parameter in setMonthParams can replace it.
     */
    protected var mRowHeight = DEFAULT_HEIGHT
    private val mDayOfWeekTypeface: String = resources.getString(R.string.sans_serif)
    private val mMonthTitleTypeface: String = resources.getString(R.string.sans_serif)
    private var mOnDayClickListener: OnDayClickListener? = null

    /**
     * Calendar.DAY_OF_WEEK of day 1 of the shown month, compared with mWeekStart in findDayOffset.
     */
    private var mDayOfWeekStart = 0

    private val mStringBuilder = StringBuilder(50)

    /**
     * Read from the enablePreviousDay attribute; when false, onDayClick drops taps on days before
     * calculationPeriodEnd's day within its own month.
     */
    private val isPrevDayEnabled: Boolean

    /**
     * Each attribute falls back to a resource value. The row height is the calendar height minus
     * the header, split over six rows, e.g. 360 px with a 60 px header gives 50 px rows. initView
     * runs last because its paints read these sizes and colours.
     */
    init {
        MINI_DAY_NUMBER_TEXT_SIZE =
            typedArray.getDimensionPixelSize(R.styleable.CalendarView_minidayPicassoTextSize, resources.getDimensionPixelSize(R.dimen.text_size_day))
        MONTH_LABEL_TEXT_SIZE =
            typedArray.getDimensionPixelSize(R.styleable.CalendarView_monthLabelTextSize, resources.getDimensionPixelSize(R.dimen.text_size_month))
        MONTH_DAY_LABEL_TEXT_SIZE =
            typedArray.getDimensionPixelSize(R.styleable.CalendarView_monthDayLabelTextSize, resources.getDimensionPixelSize(R.dimen.text_size_day_name))
        MONTH_HEADER_SIZE =
            typedArray.getDimensionPixelOffset(R.styleable.CalendarView_monthHeaderHeight, resources.getDimensionPixelOffset(R.dimen.header_month_height))
        DAY_SELECTED_CIRCLE_SIZE =
            typedArray.getDimensionPixelSize(R.styleable.CalendarView_selectedDayRadius, resources.getDimensionPixelOffset(R.dimen.selected_day_radius))
        mRowHeight = ((typedArray.getDimensionPixelSize(R.styleable.CalendarView_calendarHeight, resources.getDimensionPixelOffset(R.dimen.calendar_height))
                - MONTH_HEADER_SIZE) / DEFAULT_NUM_ROWS)

        mCurrentDayTextColor = typedArray.getColor(R.styleable.CalendarView_colorCurrentDay, resources.getColor(R.color.normal_day))
        mMonthTextColor = typedArray.getColor(R.styleable.CalendarView_colorMonthTitle, resources.getColor(R.color.normal_day))
        mDayTextColor = typedArray.getColor(R.styleable.CalendarView_colorDayTitle, resources.getColor(R.color.normal_day))
        mDayNumColor = typedArray.getColor(R.styleable.CalendarView_colorDayText, resources.getColor(R.color.normal_day))
        mPreviousDayColor = typedArray.getColor(R.styleable.CalendarView_colorOldDay, resources.getColor(R.color.normal_day))
        mSelectedDaysColor = typedArray.getColor(R.styleable.CalendarView_colorSelectedDay, resources.getColor(R.color.selected_day_background))
        mMonthTitleBGColor = typedArray.getColor(R.styleable.CalendarView_colorMonthBackground, resources.getColor(R.color.selected_day_text))
        mDrawRect = typedArray.getBoolean(R.styleable.CalendarView_drawRoundRect, false)

        isPrevDayEnabled = typedArray.getBoolean(R.styleable.CalendarView_enablePreviousDay, true)

        initView()
    }

    /**
     * DateUtils formats a range that starts and ends at the same instant, with the year and
     * without the day of month, giving the localised month and year of mCalendar; this relies on
     * setMonthParams having moved mCalendar to the shown month.
     */
    private fun getMonthAndYearString(): String {
        mStringBuilder.setLength(0)
        val millis = mCalendar.timeInMillis
        return DateUtils.formatDateRange(context, millis, millis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NO_MONTH_DAY)
    }

    /**
     * Rasterises a drawable at its intrinsic size into an ARGB_8888 bitmap; Bitmap.createBitmap
     * throws when either intrinsic dimension is 0 or negative, so the drawable needs a fixed size.
     */
    private fun getBitmap(vectorDrawable: Drawable): Bitmap {
        val bitmap = Bitmap.createBitmap(
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
        vectorDrawable.draw(canvas)
        return bitmap
    }

    /**
     * Rounds (leading blanks + days) up to whole weeks, e.g. offset 5 and 31 days gives 36 cells,
     * 5 full rows with 1 left over, so 6 rows.
     */
    private fun calculateNumRows(): Int {
        val offset = findDayOffset()
        val dividend = (offset + mNumCells) / mNumDays
        val remainder = (offset + mNumCells) % mNumDays
        return dividend + if (remainder > 0) 1 else 0
    }

    /**
     * The label baseline sits half a label height above the bottom of the header. Column centres
     * fall at odd multiples of half a column width, e.g. width 700 and no padding gives 50, 150,
     * up to 650. The weekday index wraps modulo 7 from mWeekStart, and the text is taken from the
     * value read back out of mDayLabelCalendar.
     */
    private fun drawMonthDayLabels(canvas: Canvas) {
        val y = MONTH_HEADER_SIZE - MONTH_DAY_LABEL_TEXT_SIZE / 2
        val dayWidthHalf = (mWidth - mPadding * 2) / (mNumDays * 2)

        for (i in 0 until mNumDays) {
            val calendarDay = (mWeekStart + i) % mNumDays
            val x = (2 * i + 1) * dayWidthHalf + mPadding
            mDayLabelCalendar[Calendar.DAY_OF_WEEK] = calendarDay
            canvas.drawText(
                mDateFormatSymbols.shortWeekdays[mDayLabelCalendar[Calendar.DAY_OF_WEEK]].uppercase(
                    Locale.getDefault()
                ), x.toFloat(), y.toFloat(), mMonthDayLabelPaint
            )
        }
    }

    /**
     * The title is centred horizontally and placed in the header above the weekday labels. The
     * formatted string is lowercased and then gets only its first character uppercased, so a
     * formatter result in capitals comes out capitalised like a sentence.
     */
    private fun drawMonthTitle(canvas: Canvas) {
        val x = (mWidth + 2 * mPadding) / 2
        val y = (MONTH_HEADER_SIZE - MONTH_DAY_LABEL_TEXT_SIZE) / 2 + MONTH_LABEL_TEXT_SIZE / 3
        val monthAndYearString = getMonthAndYearString()
        val stringBuilder = StringBuilder(monthAndYearString.lowercase(Locale.getDefault()))
        stringBuilder.setCharAt(0, Character.toUpperCase(stringBuilder.get(0)))
        canvas.drawText(stringBuilder.toString(), x.toFloat(), y.toFloat(), mMonthTitlePaint)
    }

    /**
     * Number of blank cells before day 1, e.g. a week starting on Monday (2) with the month
     * starting on Sunday (1): 1 < 2, so 1 + 7 - 2 = 6 blanks.
     */
    private fun findDayOffset(): Int = (if (mDayOfWeekStart < mWeekStart) mDayOfWeekStart + mNumDays else mDayOfWeekStart) - mWeekStart

    /**
     * Forwards the tap only when a listener is set and either previous days are enabled or the day
     * is not before calculationPeriodEnd's day within its own month and year. In control-date
     * mode, days before today are then dropped as well.
     */
    private fun onDayClick(calendarDay: LocalDate) {
        if (mOnDayClickListener != null && (isPrevDayEnabled || calendarDay.month != calculationPeriodEnd.month || calendarDay.year != calculationPeriodEnd.year
                || calendarDay.dayOfMonth >= calculationPeriodEnd.dayOfMonth)
        ) {
            var blockAction = false
            if (isControlDateEnabled && calendarDay.isBefore(LocalDate.now())) {
                blockAction = true
            }
            if (!blockAction)
                mOnDayClickListener!!.onDayClick(this, calendarDay)
        }
    }

    /**
     * mMonth is zero-based while LocalDate months run from 1, hence the - 1.
     */
    private fun sameDay(monthDay: Int, currentDay: LocalDate): Boolean =
        mYear == currentDay.year && mMonth == currentDay.monthValue - 1 && monthDay == currentDay.dayOfMonth

    private fun prevDay(monthDay: Int, currentDay: LocalDate): Boolean =
        mYear < currentDay.year || mYear == currentDay.year && mMonth < currentDay.monthValue - 1
                || mMonth == currentDay.monthValue - 1 && monthDay < currentDay.dayOfMonth

    /**
     * month is zero-based here too, e.g. month 1 in a leap year gives 29.
     */
    private fun getDaysInMonth(month: Int, year: Int): Int = LocalDate.of(year, month + 1, 1).lengthOfMonth()

    /**
     * Works in two passes: the first classifies every day into DayData and collects badge days,
     * and the second paints them. Badges are painted after all cells so they sit on top of
     * neighbouring bars. The first baseline centres the day numbers in the first row below the
     * header.
     */
    protected fun drawMonthNums(canvas: Canvas) {
        var y = (mRowHeight + MINI_DAY_NUMBER_TEXT_SIZE) / 2 - DAY_SEPARATOR_WIDTH + MONTH_HEADER_SIZE
        val dayWidthHalf = (mWidth - mPadding * 2) / (mNumDays * 2)
        // j is the column of the current day; it starts after the blank cells and wraps to 0 at
        // the end of each week.
        var j = findDayOffset()
        // New lists are assigned rather than cleared, so onTouchEvent always sees the complete
        // result of one draw.
        visitsDrawData = mutableListOf()
        singleDayData = mutableListOf()

        for (day in 1..mNumCells) {
            val x = (2 * j + 1) * dayWidthHalf + mPadding
            val currentDate = LocalDate.of(mYear, mMonth + 1, day)
            val dayData = DayData(currentDate, x.toFloat(), y.toFloat())
            if (j == 0) {
                dayData.position = Position.LEFT
            } else if (j == mNumDays - 1) {
                dayData.position = Position.RIGHT
            }
            // Days outside the calculation period become INACTIVE and unselectable, except in
            // control-date mode, where days from today onward keep their normal state.
            if (currentDate.isAfter(calculationPeriodEnd) || currentDate.isBefore(calculationPeriodStart)) {
                var blockAction = false
                if (isControlDateEnabled && !currentDate.isBefore(LocalDate.now())) {
                    blockAction = true
                }
                if (!blockAction) {
                    dayData.type = Type.INACTIVE
                    dayData.selectable = false
                }
            }

            // currentDateCount counts one-day visits on this date, and previousDate finds a
            // multi-day or open-ended visit that starts or ends here. A badge appears for two or
            // more one-day visits, or for one that shares the day with such a visit, e.g. a
            // one-day visit on the 12th plus a visit ending on the 12th gives a badge reading x1.
            val currentDateCount = visits.count { it.first == currentDate && it.first == it.second }
            val previousDate = visits.firstOrNull { it.second != null && it.first != it.second && (it.first == currentDate || it.second == currentDate ) }
            if (currentDateCount > 1 || (currentDateCount == 1 && previousDate != null)) {
                // The copy keeps this cell's coordinates; the badge pass reads only x, y, current
                // and count, so later changes to the original record's type do not affect it.
                singleDayData.add(
                    dayData.copy(
                        current = selectionStartDate == dayData.date ||
                                selectionEndDate == dayData.date,
                        count = currentDateCount
                    )
                )
            }

            // Every visit that covers this date (start on or before it, end on or after it or
            // null) assigns a type, so when visits overlap, the last matching visit in the list
            // decides the type, while selectable may keep a value set by an earlier one.
            for (elem in visits) {
                if (currentDate.isAfter(elem.first) || currentDate.isEqual(elem.first)) {
                    // start date
                    if (elem.second == null || currentDate.isBefore(elem.second) || currentDate.isEqual(elem.second)) {
                        // middle date
                        if (currentDate.isEqual(elem.first)) {
                            // intermediary start date
                            if (elem.second != null) {
                                // True when another visit ends on this visit's start date and did
                                // not itself start on this visit's end date, so two visits meet on
                                // this day. E.g. A covers 1st to 5th and B 5th to 9th: on the 5th,
                                // while B is processed, A ends on the 5th and A's start differs
                                // from the 9th, so the day is INTERMEDIARY_START.
                                val firstDateMatch = visits.any { (it.second != null &&
                                    it.second!!.isEqual(elem.first) &&
                                    !it.first.isEqual(elem.second) &&
                                    it != elem) }
                               if (firstDateMatch) {
                                    dayData.type = Type.INTERMEDIARY_START
                                    // Moves on to the next visit with this type already set; a
                                    // later matching visit can still overwrite it.
                                    continue
                                }
                            }
                            // intermediary start and end single day
                            val secondDateMatch = visits.any { (it.first.isEqual(elem.first) &&
                                it != elem) }
                            if (secondDateMatch) {
                                dayData.type = Type.INTERMEDIARY_END_SINGLE_DAY
                            } else {
                                // main single day or start
                                if (elem.second != null && elem.first.isEqual(elem.second)) {
                                    dayData.type = Type.SINGLE_DAY
                                } else {
                                    dayData.type = Type.START
                                }
                            }
                        } else {
                            // On the visit's end day, another visit that starts that day and is
                            // open-ended or spans several days makes this a shared day. With A
                            // (1st to 5th) listed before B (5th to 9th), processing A marks the
                            // 5th INTERMEDIARY_END and unselectable; B then overwrites the type
                            // with INTERMEDIARY_START, but selectable stays false.
                            if (elem.second != null && currentDate.isEqual(elem.second)) {
                                // intermediary end date
                                val intermediaryEndDate = visits.any {
                                    (it.second == null && elem.second != null && elem.first.isEqual(elem.second!!) && elem.first.isEqual(it.first) ) ||
                                    (it.first.isEqual(elem.second) && (it.second == null || !it.first.isEqual(it.second!!)) && it != elem) }
                                if (intermediaryEndDate) {
                                    dayData.type = Type.INTERMEDIARY_END
                                    dayData.selectable = false
                                } else {
                                    dayData.type = Type.END
                                }
                            } else if (dayData.type != Type.INACTIVE && (currentDate.isBefore(calculationPeriodEnd) || currentDate.isEqual(calculationPeriodEnd))){
                                // middle date
                                if (isControlDateEnabled && elem.second == null) {
                                    dayData.type = Type.NORMAL
                                    dayData.selectable = true
                                } else {
                                    dayData.type = Type.MIDDLE
                                    dayData.selectable = false
                                }
                            }
                        }
                    }
                }
            }

            // In control-date mode, a NORMAL, START or END day becomes unselectable when any visit
            // ends after it (or, if open-ended, starts after it) or when it lies before today;
            // NORMAL days are also greyed out.
            if (isControlDateEnabled && (dayData.type == Type.NORMAL || dayData.type == Type.START || dayData.type == Type.END)) {
                val laterVisit = visits.firstOrNull { (it.second == null && currentDate.isBefore(it.first)) ||
                        (it.second != null && currentDate.isBefore(it.second)) }
                if (laterVisit != null || currentDate.isBefore(LocalDate.now())) {
                    if (dayData.type == Type.NORMAL) {
                        dayData.type = Type.INACTIVE
                    }
                    dayData.selectable = false
                }
            }

            // The selection start overrides the visit style. A multi-day selection starting on a
            // day that already carries a visit gets a split INTERMEDIARY_START cell, and a plain
            // day gets START; a one-day selection maps to the matching single-day variant, e.g. a
            // NORMAL day selected alone becomes SINGLE_DAY marked current.
            if (selectionStartDate == currentDate) {
                dayData.current = true
                val multipleDays = selectionEndDate != null && !selectionEndDate!!.isEqual(selectionStartDate)
                dayData.type = when (dayData.type) {
                    Type.INTERMEDIARY_START -> if (multipleDays) Type.INTERMEDIARY_START else Type.INTERMEDIARY_MIDDLE_SINGLE_DAY
                    Type.START -> if (multipleDays) Type.START else Type.INTERMEDIARY_END_SINGLE_DAY
                    Type.INTERMEDIARY_END -> if (multipleDays) Type.INTERMEDIARY_START else Type.INTERMEDIARY_MIDDLE_SINGLE_DAY
                    Type.INTERMEDIARY_END_SINGLE_DAY -> if (multipleDays) Type.INTERMEDIARY_START else Type.INTERMEDIARY_END_SINGLE_DAY
                    Type.END -> if (multipleDays) Type.INTERMEDIARY_START else Type.INTERMEDIARY_START_SINGLE_DAY
                    Type.MIDDLE -> if (multipleDays) Type.INTERMEDIARY_START else Type.INTERMEDIARY_MIDDLE_SINGLE_DAY
                    else -> if (multipleDays) Type.START else Type.SINGLE_DAY
                }
            } else if (selectionEndDate == currentDate) {
                dayData.current = true
                dayData.type =  when (dayData.type) {
                    Type.INTERMEDIARY_START -> if (selectionStartDate != null) Type.INTERMEDIARY_END else Type.INTERMEDIARY_MIDDLE_SINGLE_DAY
                    Type.START -> if (selectionStartDate != null) Type.INTERMEDIARY_END else Type.INTERMEDIARY_END_SINGLE_DAY
                    Type.INTERMEDIARY_END -> if (selectionStartDate != null) Type.INTERMEDIARY_END else Type.INTERMEDIARY_MIDDLE_SINGLE_DAY
                    Type.INTERMEDIARY_END_SINGLE_DAY -> if (selectionStartDate != null) Type.INTERMEDIARY_END else Type.INTERMEDIARY_END_SINGLE_DAY
                    Type.END -> if (selectionStartDate != null) Type.END else Type.INTERMEDIARY_START_SINGLE_DAY
                    Type.MIDDLE -> if (selectionStartDate != null) Type.INTERMEDIARY_END else Type.INTERMEDIARY_MIDDLE_SINGLE_DAY
                    else -> if (selectionStartDate != null) Type.END else Type.SINGLE_DAY
                }
            } else if (selectionStartDate != null && selectionEndDate != null && currentDate.isBefore(selectionEndDate) && currentDate.isAfter(selectionStartDate)) {
                dayData.current = true
                dayData.type = Type.MIDDLE
            }

            visitsDrawData.add(dayData)

            // After the last column, j wraps to 0 and the baseline moves down one row.
            ++j
            if (j == mNumDays) {
                j = 0
                y += mRowHeight
            }
        }

        for (data in visitsDrawData) {
            var startRect: RectF
            var endRect: RectF

            // A bar of one dayQuarter plus one more extension reaches the cell edge, e.g. column
            // 100 px: dayQuarter 25, START bar from x to x + 50.
            // Extensions are skipped on the grid's outer edge so bars do not run past the grid.
            val dayQuarter: Float = dayWidthHalf.toFloat() / 2
            // Every bar is vertically centred on data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3, the same
            // point as the circles, and is as tall as the circle's diameter, so bars join circles
            // edge to edge.
            when (data.type) {
                Type.START -> {
                    startRect =  RectF(
                        data.x,
                        data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 - DAY_SELECTED_CIRCLE_SIZE,
                        data.x + dayQuarter,
                        data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 + DAY_SELECTED_CIRCLE_SIZE
                    )
                    if (data.position != Position.RIGHT) {
                        startRect.right += dayQuarter
                    }
                    // The bar is drawn before the circle, so the circle covers the bar's inner
                    // part and only the stretch toward the next day shows; the day number is
                    // painted last in the visit text colour.
                    canvas.drawRect(startRect, if (data.current) visitCurrentPaint else visitPaint)
                    canvas.drawCircle(data.x, data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3, DAY_SELECTED_CIRCLE_SIZE.toFloat(),
                        if (data.current) visitCurrentBoundaryPaint else visitBoundaryPaint)
                    canvas.drawText(String.format("%d", data.date.dayOfMonth), data.x, data.y, dayVisitBoundaryPaint)
                }
                Type.INTERMEDIARY_START -> {
                    // When selected, the left half keeps the plain visit colour for the visit
                    // arriving from the left, and the right half uses the current colour because
                    // the selection continues from here.
                    if (data.current) {
                        startRect = RectF(
                            data.x - dayQuarter,
                            data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 - DAY_SELECTED_CIRCLE_SIZE,
                            data.x,
                            data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 + DAY_SELECTED_CIRCLE_SIZE,
                        )
                        endRect = RectF(
                            data.x,
                            data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 - DAY_SELECTED_CIRCLE_SIZE,
                            data.x + dayQuarter,
                            data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 + DAY_SELECTED_CIRCLE_SIZE,
                        )
                        if (data.position != Position.RIGHT) {
                            endRect.right += dayQuarter
                        }
                        if (data.position != Position.LEFT) {
                            startRect.left -= dayQuarter
                        }
                        canvas.drawRect(startRect, visitPaint)
                        canvas.drawRect(endRect, visitCurrentPaint)
                        canvas.drawCircle(data.x, data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3, DAY_SELECTED_CIRCLE_SIZE.toFloat(),
                            if (data.current) visitCurrentBoundaryPaint else visitBoundaryPaint)
                        canvas.drawText(String.format("%d", data.date.dayOfMonth), data.x, data.y, dayVisitBoundaryPaint)
                    } else {
                        startRect = RectF(
                            data.x - dayQuarter,
                            data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 - DAY_SELECTED_CIRCLE_SIZE,
                            data.x + dayQuarter,
                            data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 + DAY_SELECTED_CIRCLE_SIZE
                        )
                        if (data.position != Position.RIGHT) {
                            startRect.right += dayQuarter
                        }
                        if (data.position != Position.LEFT) {
                            startRect.left -= dayQuarter
                        }
                        canvas.drawRect(startRect, visitPaint)
                        canvas.drawCircle(data.x, data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3, DAY_SELECTED_CIRCLE_SIZE.toFloat(), visitBoundaryPaint)
                        canvas.drawText(String.format("%d", data.date.dayOfMonth), data.x, data.y, dayVisitBoundaryPaint)
                    }
                }
                Type.MIDDLE -> {
                    startRect = RectF(
                        data.x - dayQuarter,
                        data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 - DAY_SELECTED_CIRCLE_SIZE,
                        data.x + dayQuarter,
                        data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 + DAY_SELECTED_CIRCLE_SIZE
                    )
                    // At an edge column only the inner side is widened, so the bar reaches the
                    // neighbouring cell without running past the grid.
                    when (data.position) {
                        Position.RIGHT -> startRect.left -= dayQuarter
                        Position.LEFT -> startRect.right += dayQuarter
                        Position.MIDDLE -> {
                            // A middle cell widens by 5/4 dayQuarter each side, 9/16 of a column in
                            // total, so neighbouring bars overlap slightly instead of meeting on a
                            // hairline; with column 100 px the bar spans x - 56.25 to x + 56.25.
                            startRect.left -= 5 * dayQuarter / 4
                            startRect.right += 5 * dayQuarter / 4
                        }
                    }
                    canvas.drawRect(startRect, if (data.current) visitCurrentPaint else visitPaint)
                    canvas.drawText(String.format("%d", data.date.dayOfMonth), data.x, data.y, dayActivePaint)
                }
                // A full-width bar in the plain visit colour with the circle always in the current
                // colour: a one-day selection on a day that a visit passes through.
                Type.INTERMEDIARY_MIDDLE_SINGLE_DAY -> {
                    startRect = RectF(
                        data.x - dayQuarter,
                        data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 - DAY_SELECTED_CIRCLE_SIZE,
                        data.x + dayQuarter,
                        data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 + DAY_SELECTED_CIRCLE_SIZE
                    )
                    if (data.position != Position.RIGHT) {
                        startRect.right += dayQuarter
                    }
                    if (data.position != Position.LEFT) {
                        startRect.left -= dayQuarter
                    }
                    canvas.drawRect(startRect, visitPaint)
                    canvas.drawCircle(data.x, data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3, DAY_SELECTED_CIRCLE_SIZE.toFloat(), visitCurrentBoundaryPaint)
                    canvas.drawText(String.format("%d", data.date.dayOfMonth), data.x, data.y, dayVisitBoundaryPaint)
                }
                // Bar only to the left: the day closes a visit that comes in from the left.
                Type.INTERMEDIARY_START_SINGLE_DAY -> {
                    startRect = RectF(
                        data.x - dayQuarter,
                        data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 - DAY_SELECTED_CIRCLE_SIZE,
                        data.x,
                        data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 + DAY_SELECTED_CIRCLE_SIZE,
                    )
                    if (data.position != Position.LEFT) {
                        startRect.left -= dayQuarter
                    }
                    canvas.drawRect(startRect, visitPaint)
                    canvas.drawCircle(data.x, data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3, DAY_SELECTED_CIRCLE_SIZE.toFloat(),
                        if (data.current) visitCurrentBoundaryPaint else visitBoundaryPaint)
                    canvas.drawText(String.format("%d", data.date.dayOfMonth), data.x, data.y, dayVisitBoundaryPaint)
                }
                // Mirror of START: the bar extends only toward the previous day.
                Type.END -> {
                    val endRect = RectF(
                        data.x - dayQuarter,
                        data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 - DAY_SELECTED_CIRCLE_SIZE,
                        data.x,
                        data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 + DAY_SELECTED_CIRCLE_SIZE
                    )
                    if (data.position != Position.LEFT) {
                        endRect.left -= dayQuarter
                    }
                    canvas.drawRect(endRect, if (data.current) visitCurrentPaint else visitPaint)
                    canvas.drawCircle(data.x, data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3, DAY_SELECTED_CIRCLE_SIZE.toFloat(),
                        if (data.current) visitCurrentBoundaryPaint else visitBoundaryPaint)
                    canvas.drawText(String.format("%d", data.date.dayOfMonth), data.x, data.y, dayVisitBoundaryPaint)
                }
                Type.INTERMEDIARY_END -> {
                    // Mirror of the selected INTERMEDIARY_START: the left half is in the current
                    // colour because the selection ends here, and the right half is in the visit
                    // colour for the visit continuing to the right.
                    if (data.current) {
                        endRect = RectF(
                            data.x,
                            data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 - DAY_SELECTED_CIRCLE_SIZE,
                            data.x + dayQuarter,
                            data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 + DAY_SELECTED_CIRCLE_SIZE
                        )
                        startRect = RectF(
                            data.x - dayQuarter,
                            data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 - DAY_SELECTED_CIRCLE_SIZE,
                            data.x,
                            data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 + DAY_SELECTED_CIRCLE_SIZE
                        )
                        if (data.position != Position.RIGHT) {
                            endRect.right += dayQuarter
                        }
                        if (data.position != Position.LEFT) {
                            startRect.left -= dayQuarter
                        }
                        canvas.drawRect(endRect, visitPaint)
                        canvas.drawRect(startRect, visitCurrentPaint)
                        canvas.drawCircle(data.x, data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3, DAY_SELECTED_CIRCLE_SIZE.toFloat(),
                            if (data.current) visitCurrentBoundaryPaint else visitBoundaryPaint)
                        canvas.drawText(String.format("%d", data.date.dayOfMonth), data.x, data.y, dayVisitBoundaryPaint)
                    } else {
                        endRect = RectF(
                            data.x - dayQuarter,
                            data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 - DAY_SELECTED_CIRCLE_SIZE,
                            data.x + dayQuarter,
                            data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 + DAY_SELECTED_CIRCLE_SIZE
                        )
                        if (data.position != Position.RIGHT) {
                            endRect.right += dayQuarter
                        }
                        if (data.position != Position.LEFT) {
                            endRect.left -= dayQuarter
                        }
                        canvas.drawRect(endRect, visitPaint)
                        canvas.drawCircle(data.x, data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3, DAY_SELECTED_CIRCLE_SIZE.toFloat(), visitBoundaryPaint)
                        canvas.drawText(String.format("%d", data.date.dayOfMonth), data.x, data.y, dayVisitBoundaryPaint)
                    }

                }
                // Bar only to the right: the day opens a visit that continues to the following
                // day.
                Type.INTERMEDIARY_END_SINGLE_DAY -> {
                    val endRect = RectF(
                        data.x,
                        data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 - DAY_SELECTED_CIRCLE_SIZE,
                        data.x + dayQuarter,
                        data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3 + DAY_SELECTED_CIRCLE_SIZE
                    )
                    if (data.position != Position.RIGHT) {
                        endRect.right += dayQuarter
                    }
                    canvas.drawRect(endRect, visitPaint)
                    canvas.drawCircle(data.x, data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3, DAY_SELECTED_CIRCLE_SIZE.toFloat(),
                        if (data.current) visitCurrentBoundaryPaint else visitBoundaryPaint)
                    canvas.drawText(String.format("%d", data.date.dayOfMonth), data.x, data.y, dayVisitBoundaryPaint)
                }
                Type.SINGLE_DAY -> {
                    canvas.drawCircle(data.x, data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3, DAY_SELECTED_CIRCLE_SIZE.toFloat(),
                        if (data.current) visitCurrentBoundaryPaint else visitBoundaryPaint)
                    canvas.drawText(String.format("%d", data.date.dayOfMonth), data.x, data.y,
                        dayVisitBoundaryPaint)
                }
                // Today's date, when not part of a visit, gets an outline ring, because
                // dayTodayPaint strokes rather than fills.
                Type.NORMAL -> {
                    if (data.date.isEqual(LocalDate.now())) {
                        canvas.drawCircle(data.x, data.y - MINI_DAY_NUMBER_TEXT_SIZE / 3, DAY_SELECTED_CIRCLE_SIZE.toFloat(), dayTodayPaint)
                        canvas.drawText(String.format("%d", data.date.dayOfMonth), data.x, data.y, dayActivePaint)
                    } else {
                        canvas.drawText(String.format("%d", data.date.dayOfMonth), data.x, data.y, dayActivePaint)
                    }
                }
                // INACTIVE days get no shape, only the day number in the inactive colour.
                Type.INACTIVE -> canvas.drawText(String.format("%d", data.date.dayOfMonth), data.x, data.y, dayInactivePaint)
            }
        }

        // The badge sits right of and below the day number. With a circle size of 18 px it has a
        // radius of 12 px, is centred 18 px plus one dp right of x and about 5.1 px below y, and
        // is filled with the boundary colour and then ringed in white.
        for (data in singleDayData) {
            canvas.drawCircle(
                                data.x + DAY_SELECTED_CIRCLE_SIZE + dp,
                                data.y + DAY_SELECTED_CIRCLE_SIZE / 3.5f,
                                DAY_SELECTED_CIRCLE_SIZE / 1.5f,
                                if (data.current) visitCurrentBoundaryPaint else visitBoundaryPaint)
            canvas.drawCircle(
                                data.x + DAY_SELECTED_CIRCLE_SIZE + dp,
                                data.y + DAY_SELECTED_CIRCLE_SIZE / 3.5f,
                                DAY_SELECTED_CIRCLE_SIZE / 1.5f,
                                singleDayBadgeBkgBorderPaint)
            // The text reads like x2 and uses a baseline half the circle size below the day
            // baseline, placing it inside the badge.
            canvas.drawText(String.format("x%d", data.count), data.x + DAY_SELECTED_CIRCLE_SIZE + dp, data.y + DAY_SELECTED_CIRCLE_SIZE / 2,
                                singleDayBadgeTextPaint)
        }
    }

    /**
     * Maps a touch point to a date: the row comes from the distance below the header, the column
     * from the share of the grid width, and blank leading cells are subtracted. E.g. width 700, no
     * padding, header 60, rows 50, offset 3, tap at (420, 170): row 2, column 4, so 4 - 3 + 1 + 14
     * = the 16th. Points left or right of the grid, blank cells and days beyond the month return
     * null.
     */
    fun getDayFromLocation(x: Float, y: Float): LocalDate? {
        val dayStart: Float = mPadding.toFloat()
        if (x >= dayStart && x <= mWidth - mPadding) {
            val row = (y - MONTH_HEADER_SIZE).toInt() / mRowHeight
            var column = ((x - dayStart) * mNumDays / (mWidth - mPadding - dayStart)).toInt()
            column -= findDayOffset()
            column++
            column += row * mNumDays
            return if (mMonth > 11 || mMonth < 0 || getDaysInMonth(mMonth, mYear) < column || column < 1) null else LocalDate.of(
                mYear,
                mMonth + 1,
                column
            )
        }
        return null
    }

    /**
     * Builds every paint from the sizes and colours read in init. Text paints are centre-aligned,
     * so the x passed to drawText is the cell's centre rather than its left edge.
     */
    protected fun initView() {
        mMonthTitlePaint = Paint().apply {
            isFakeBoldText = true
            isAntiAlias = true
            textSize = MONTH_LABEL_TEXT_SIZE.toFloat()
            typeface = Typeface.create(mMonthTitleTypeface, Typeface.BOLD)
            color = mMonthTextColor
            textAlign = Paint.Align.CENTER
            style = Paint.Style.FILL
        }
        mMonthTitleBGPaint = Paint().apply {
            isFakeBoldText = true
            isAntiAlias = true
            color = mMonthTitleBGColor
            textAlign = Paint.Align.CENTER
            style = Paint.Style.FILL
        }
        mMonthDayLabelPaint = Paint().apply {
            isAntiAlias = true
            textSize = MONTH_DAY_LABEL_TEXT_SIZE.toFloat()
            color = mDayTextColor
            typeface = Typeface.create(mDayOfWeekTypeface, Typeface.NORMAL)
            style = Paint.Style.FILL
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        dayInactivePaint = Paint().apply {
            isAntiAlias = true
            textSize = MINI_DAY_NUMBER_TEXT_SIZE.toFloat()
            style = Paint.Style.FILL
            textAlign = Paint.Align.CENTER
            isFakeBoldText = false
            color = ContextCompat.getColor(context, R.color.normal_day)
        }
        dayActivePaint = Paint().apply {
            isAntiAlias = true
            textSize = MINI_DAY_NUMBER_TEXT_SIZE.toFloat()
            style = Paint.Style.FILL
            textAlign = Paint.Align.CENTER
            isFakeBoldText = false
            color = ContextCompat.getColor(context, R.color.black)
        }
        dayVisitBoundaryPaint= Paint().apply {
            isAntiAlias = true
            textSize = MINI_DAY_NUMBER_TEXT_SIZE.toFloat()
            style = Paint.Style.FILL
            textAlign = Paint.Align.CENTER
            isFakeBoldText = false
            color = ContextCompat.getColor(context, R.color.white)
        }
        // Stroke style makes today's marker a ring that leaves the number readable.
        dayTodayPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            isFakeBoldText = false
            color = ContextCompat.getColor(context, R.color.visit_boundary)
        }
        visitCurrentPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = ContextCompat.getColor(context, R.color.visit_current)
        }
        visitCurrentBoundaryPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = ContextCompat.getColor(context, R.color.visit_current_boundary)
        }
        visitPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = ContextCompat.getColor(context, R.color.visit)
        }
        visitBoundaryPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = ContextCompat.getColor(context, R.color.visit_boundary)
        }
        controlIconPaint = Paint()

        // Badge text is two thirds of the day number size so that counts fit inside the smaller
        // badge circle.
        singleDayBadgeTextPaint = Paint().apply {
            isAntiAlias = true
            textSize = MINI_DAY_NUMBER_TEXT_SIZE / 1.5f
            style = Paint.Style.FILL
            textAlign = Paint.Align.CENTER
            isFakeBoldText = false
            color = ContextCompat.getColor(context, R.color.white)
        }
        // A white ring one dp wide that separates the badge from the bars underneath it.
        singleDayBadgeBkgBorderPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = dp
            color = ContextCompat.getColor(context, R.color.white)
        }
    }

    /**
     * drawMonthNums also rebuilds the per-day data that onTouchEvent depends on, so a tap only
     * reflects state changes after the next draw.
     */
    override fun onDraw(canvas: Canvas) {
        drawMonthTitle(canvas)
        drawMonthDayLabels(canvas)
        drawMonthNums(canvas)
    }

    /**
     * The height spec is ignored; height is rows times row height plus the header, e.g. 6 × 50 +
     * 60 = 360 px, while the width is whatever the parent offers.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(
        MeasureSpec.getSize(widthMeasureSpec), mRowHeight * mNumRows
                + MONTH_HEADER_SIZE
    )

    /**
     * Width drives all column positions in drawing and hit testing; it stays 0 until the first
     * size change.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mWidth = w
    }

    /**
     * Acts only on ACTION_UP and always returns true, so the view keeps receiving the rest of each
     * gesture. A tap on an unselectable day beyond calculationPeriodEnd while future trips are off
     * shows the purchase dialog (tracked) to users without the yearly plan and the enable-feature
     * dialog to users with it. In control-date mode a toast explains why the day is blocked; any
     * other unselectable tap is ignored.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val calendarDay = getDayFromLocation(event.x, event.y)
            var selectable = false
            // A date missing from the last draw's data, for example before the first draw, is
            // treated as unselectable.
            val date = visitsDrawData.firstOrNull { it.date == calendarDay }
            if (date != null) selectable = date.selectable
            if (calendarDay != null) {
                if (!selectable) {
                    when {
                        calendarDay.isAfter(calculationPeriodEnd) && !prefs.futureTripsSwitch -> {
                            if (!prefs.premiumYearly) {
                                tracker.trackFutureDatePopup()
                                showBuySubscriptionDialog()
                            }
                            else {
                                showEnableFeatureDialog()
                            }
                        }
                        isControlDateEnabled -> {
                            val laterVisit = visits.firstOrNull { (it.second == null && calendarDay.isBefore(it.first)) ||
                                    (it.second != null && calendarDay.isBefore(it.second)) }
                            if (laterVisit != null) {
                                val t = Toast.makeText(context, resources.getString(R.string.control_date_before_visit), Toast.LENGTH_SHORT)
                                t.setGravity(Gravity.CENTER, 0, 0)
                                t.show()
                            } else if (calendarDay.isBefore(LocalDate.now())) {
                                val t = Toast.makeText(context, resources.getString(R.string.control_date_in_past), Toast.LENGTH_SHORT)
                                t.setGravity(Gravity.CENTER, 0, 0)
                                t.show()
                            }
                        }
                    }
                } else {
                    onDayClick(calendarDay)
                }
            }
        }
        return true
    }

    /**
     * For a recycled view: restores the default row count and asks for a new layout before the
     * next setMonthParams.
     */
    fun reuse() {
        mNumRows = DEFAULT_NUM_ROWS
        requestLayout()
    }

    /**
     * Month and year are required, and the month is zero-based. The exception is thrown only when
     * both keys are missing; a missing one defaults to 0. Selection fields without a key keep
     * their values from earlier calls. When a selected month is given, the matching day and year
     * must be valid too, otherwise LocalDate.of throws, e.g. a begin month with no begin day
     * leaves the day at -1.
     */
    fun setMonthParams(params: HashMap<String, Int>) {
        if (!params.containsKey(VIEW_PARAMS_MONTH) && !params.containsKey(VIEW_PARAMS_YEAR)) {
            throw InvalidParameterException("You must specify month and year for this view")
        }
        // The whole parameter map is stored as the view's tag.
        setTag(params)
        if (params.containsKey(VIEW_PARAMS_HEIGHT)) {
            // A supplied row height below MIN_HEIGHT is raised to MIN_HEIGHT.
            mRowHeight = params[VIEW_PARAMS_HEIGHT] ?: 0
            if (mRowHeight < MIN_HEIGHT) {
                mRowHeight = MIN_HEIGHT
            }
        }
        if (params.containsKey(VIEW_PARAMS_SELECTED_BEGIN_DAY)) {
            mSelectedBeginDay = params[VIEW_PARAMS_SELECTED_BEGIN_DAY] ?: 0
        }
        if (params.containsKey(VIEW_PARAMS_SELECTED_LAST_DAY)) {
            mSelectedLastDay = params[VIEW_PARAMS_SELECTED_LAST_DAY] ?: 0
        }
        if (params.containsKey(VIEW_PARAMS_SELECTED_BEGIN_MONTH)) {
            mSelectedBeginMonth = params[VIEW_PARAMS_SELECTED_BEGIN_MONTH] ?: 0
        }
        if (params.containsKey(VIEW_PARAMS_SELECTED_LAST_MONTH)) {
            mSelectedLastMonth = params[VIEW_PARAMS_SELECTED_LAST_MONTH] ?: 0
        }
        if (params.containsKey(VIEW_PARAMS_SELECTED_BEGIN_YEAR)) {
            mSelectedBeginYear = params[VIEW_PARAMS_SELECTED_BEGIN_YEAR] ?: 0
        }
        if (params.containsKey(VIEW_PARAMS_SELECTED_LAST_YEAR)) {
            mSelectedLastYear = params[VIEW_PARAMS_SELECTED_LAST_YEAR] ?: 0
        }
        if (params.containsKey(SIMPLE_DATE_SELECTOR)) {
            isControlDateEnabled = params[SIMPLE_DATE_SELECTOR] == 1
        }

        mMonth = params[VIEW_PARAMS_MONTH] ?: 0
        mYear = params[VIEW_PARAMS_YEAR] ?: 0

        mHasToday = false
        mToday = -1
        // Moving mCalendar to day 1 of the shown month gives both the weekday of day 1 for the
        // grid offset and the instant formatted as the title.
        mCalendar[Calendar.MONTH] = mMonth
        mCalendar[Calendar.YEAR] = mYear
        mCalendar[Calendar.DAY_OF_MONTH] = 1
        mDayOfWeekStart = mCalendar[Calendar.DAY_OF_WEEK]
        if (params.containsKey(VIEW_PARAMS_WEEK_START)) {
            // Without an explicit week start, the calendar's locale-dependent first day of the
            // week is used.
            mWeekStart = params[VIEW_PARAMS_WEEK_START] ?: 0
        } else {
            mWeekStart = mCalendar.firstDayOfWeek
        }
        mNumCells = getDaysInMonth(mMonth, mYear)
        // Walks every day of the month to record whether calculationPeriodEnd falls in it and on
        // which day.
        for (i in 1..mNumCells) {
            if (sameDay(i, calculationPeriodEnd)) {
                mHasToday = true
                mToday = i
            }
            mIsPrev = prevDay(i, calculationPeriodEnd)
        }
        mNumRows = calculateNumRows()
        // Selection dates are rebuilt from the stored fields, so they must be set after month and
        // year are known; a month of -1 means no selection end.
        selectionStartDate = if (mSelectedBeginMonth >= 0) LocalDate.of(mSelectedBeginYear, mSelectedBeginMonth + 1, mSelectedBeginDay) else null
        selectionEndDate = if (mSelectedLastMonth >= 0) LocalDate.of(mSelectedLastYear, mSelectedLastMonth + 1, mSelectedLastDay) else null
    }

    /**
     * Only one listener is held; a new call replaces the previous one.
     */
    fun setOnDayClickListener(onDayClickListener: OnDayClickListener) {
        mOnDayClickListener = onDayClickListener
    }

    /**
     * The positive button tracks the choice and starts PurchaseActivity for a result with
     * REQUEST_CODE_PURCHASE; the view's context must be an Activity, otherwise the cast throws
     * ClassCastException, and the result is delivered to that activity.
     */
    fun showBuySubscriptionDialog() {
        AlertDialog.Builder(context).apply {
            setTitle(R.string.enable_future_title)
            setMessage(R.string.buy_sub_message)
            setPositiveButton(R.string.buy_sub_freetry) { _, _ ->
                tracker.trackFutureDatePopupYes()
                var intent = Intent(this@SimpleMonthView.context, PurchaseActivity::class.java)
                ActivityCompat.startActivityForResult(this@SimpleMonthView.context as Activity, intent, Constants.REQUEST_CODE_PURCHASE, null)
            }
            setNegativeButton(R.string.autostamp_cancel) { _, _ -> }
            show()
        }
    }

    /**
     * The dialog cannot be cancelled by back or outside taps, so only the OK button closes it.
     */
    fun showEnableFeatureDialog() {
        AlertDialog.Builder(context).apply {
            setTitle(R.string.future_visits)
            setMessage(R.string.enable_future_message)
            setCancelable(false)
            setPositiveButton(R.string.autostamp_ok) { _, _ -> }
            show()
        }
    }

    /**
     * Receives only taps that passed the selectable check in onTouchEvent and the checks in
     * onDayClick.
     */
    interface OnDayClickListener {
        fun onDayClick(simpleMonthView: SimpleMonthView, calendarDay: LocalDate)
    }
}
