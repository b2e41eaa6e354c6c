/*
 * Lets the user pick an entry date and an optional exit date on a calendar, plus a title, for a
 * new or existing visit, and returns them to the caller as an activity result. The activity acts
 * as the calendar's DatePickerController: the calendar asks it for the date bounds and reports day
 * or range picks back through onDayOfMonthSelected and onDateRangeSelected. Those callbacks store
 * the selection, refresh the date labels and enable the OK button only when the entry date comes
 * after the latest other visit. The view model feeds the title, the other visits to mark on the
 * calendar and the latest visit used as that bound.
 */
package com.talrario.ui.details

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.talrario.R
import com.talrario.calculation.VisitCalculator
import com.talrario.data.Prefs
import com.talrario.databinding.ActivityVisitDataBinding
import com.talrario.ui.BaseActivity
import com.talrario.ui.Constants
import com.talrario.ui.start.listeners.EditKeyListener
import com.talrario.ui.start.listeners.VisitTitleEditFocusChangeListener
import com.talrario.ui.view.calendar.DatePickerController
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.activityRetainedScope
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.scope.getViewModel
import org.koin.core.parameter.parametersOf
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class VisitDataActivity : BaseActivity(), DatePickerController {
    private val binding: ActivityVisitDataBinding by lazy {
        ActivityVisitDataBinding.inflate(layoutInflater)
    }
    private val prefs: Prefs by inject()
    /**
     * The current selection, which the calendar and these callbacks set; both are kept across
     * recreation through onSaveInstanceState.
     */
    private var entryDateSelected: LocalDate? = null
    private var exitDateSelected: LocalDate? = null
    /**
     * Lower bound for a valid entry date, taken from the latest visit other than this one; null
     * means any entry date is accepted.
     */
    private var latestEntryDate: LocalDate? = null
    /**
     * True when that latest visit has no end date, which makes its bound day itself invalid for a
     * new entry.
     */
    private var latestVisitUnfinished: Boolean = false
    /**
     * Minus one marks a new visit; any id of zero or more means an existing visit is being edited.
     */
    private var visitId = -1
    private val viewModel: VisitDataViewModel by lazy {
        // The view model is built with visitId as its parameter, so visitId must be read from the
        // intent before this lazy value is first touched; onCreate does that before its observers
        // start.
        activityRetainedScope().getViewModel(owner = { ViewModelOwner.from(this) }) { parametersOf(visitId) }
    }

    companion object {
        const val STATE_ENTRY_DATE = "state_entry_date"
        const val STATE_EXIT_DATE = "state_exit_date"
        const val VISIT_ID = "visit_id"
        const val VISIT_RANGE = "visit_range"
        const val VISIT_TITLE = "visit_title"
        const val MODE = "mode"

        /**
         * Opens the screen for an existing visit, passing its id and its current entry and exit
         * dates so they start out selected.
         */
        fun newIntent(
            context: Context,
            visitId: Int?,
            visitRange: Pair<LocalDate, LocalDate?>
        ): Intent {
            return Intent(context, VisitDataActivity::class.java)
                .putExtra(VISIT_ID, visitId)
                .putExtra(VISIT_RANGE, visitRange)
        }

        /**
         * Opens the screen for a new visit; without an id, visitId stays minus one and no range is
         * preselected.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, VisitDataActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        visitId = intent.getIntExtra(VISIT_ID, -1)

        // Saved state wins over the intent, so a rotation keeps what the user picked rather than
        // resetting to the visit's stored range.
        if (savedInstanceState != null) {
            entryDateSelected = savedInstanceState[STATE_ENTRY_DATE] as LocalDate?
            exitDateSelected = savedInstanceState[STATE_EXIT_DATE] as LocalDate?
        } else if (visitId >= 0) {
            @Suppress("UNCHECKED_CAST")
            (intent.getSerializableExtra(VISIT_RANGE) as Pair<LocalDate, LocalDate?>).let {
                entryDateSelected = it.first
                exitDateSelected = it.second
            }
        }

        binding.calendar.apply {
            controller = this@VisitDataActivity
            setSelectedDays(Pair(entryDateSelected, exitDateSelected))
        }

        binding.apply {
            visitTitleEdit.apply {
                setOnKeyListener(EditKeyListener())
                onFocusChangeListener = VisitTitleEditFocusChangeListener(this@VisitDataActivity)
            }
            okButton.setOnClickListener {
                Intent().apply {
                    // With no entry date picked, the control date from Prefs (an epoch day) is
                    // returned as the entry date.
                    if (entryDateSelected == null)
                        entryDateSelected = LocalDate.ofEpochDay(prefs.controlDate)
                    putExtra(VISIT_RANGE, Pair(entryDateSelected, exitDateSelected))
                    putExtra(VISIT_ID, visitId)
                    // The title is trimmed, so a title made only of spaces comes back empty.
                    putExtra(VISIT_TITLE, visitTitleEdit.text.toString().trim())
                    setResult(RESULT_OK, this)
                }
                finish()
            }
        }

        viewModel.visit.observe(this) {
            binding.visitTitleEdit.setText(it?.title)
        }
        // Sets the entry-date bound: if the latest visit is another one, the bound is its end
        // date, or its start date when it is unfinished.
        viewModel.latestVisit.observe(this) { visit ->
            if (visit != null) {
                if (visit.id != visitId) {
                    latestEntryDate = visit.endDate ?: visit.startDate
                    latestVisitUnfinished = visit.endDate == null
                } else {
                    viewModel.getSecondToLatestVisit(visitId).observe(this) {
                        latestEntryDate = it?.endDate
                        latestVisitUnfinished = it?.startDate != null && it.endDate == null
                    }
                }
            }
            binding.calendar.scrollToOffset()
        }
        // Collects the ranges of every visit except the one being edited and hands them to the
        // calendar to show as taken.
        viewModel.visits.observe(this) { visits ->
            val visitsRange = mutableListOf<Pair<LocalDate?, LocalDate?>>()
            visits?.let {
                for (visit in visits) {
                    if (visit.id != visitId) {
                        visitsRange.add(Pair(visit.startDate, visit.endDate))
                    }
                    binding.calendar.addVisits(visitsRange)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        overridePendingTransition(R.anim.calendar_slide_in, R.anim.calendar_slide_out)
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(R.anim.calendar_slide_in, R.anim.calendar_slide_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // After a purchase flow returns OK, the calendar is rebuilt and the current selection is
        // applied to it again.
        if (resultCode == RESULT_OK && requestCode == Constants.REQUEST_CODE_PURCHASE) {
            binding.calendar.apply {
                reloadCalendar()
                setSelectedDays(Pair(entryDateSelected, exitDateSelected))
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A touch that lands outside the focused text field clears its focus, so tapping the calendar
     * leaves the title field.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            currentFocus?.let {
                if (it is EditText) {
                    val outRect = Rect()
                    it.getGlobalVisibleRect(outRect)
                    if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                        it.clearFocus()
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Hides the soft keyboard tied to the title field's window; this is public so code outside the
     * activity can call it.
     */
    fun hideKeyboard() {
        val imm: InputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.visitTitleEdit.windowToken, 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(STATE_ENTRY_DATE, entryDateSelected)
        outState.putSerializable(STATE_EXIT_DATE, exitDateSelected)
    }

    override fun simpleDateSelector(): Boolean {
        return false
    }

    /**
     * The earliest selectable day is the start of the calculation period for the control date, as
     * given by VisitCalculator.
     */
    override fun getMinDate(): LocalDate {
        return VisitCalculator.getCalculationPeriodStart(LocalDate.ofEpochDay(prefs.controlDate))
    }

    /**
     * With future trips on, the limit is the control date plus the scroll allowance, moved to the
     * last day of that month; for example, a sum that lands on 14 March gives 1 March, then 1
     * April, then 31 March. Otherwise the limit is today.
     */
    override fun getMaxDate(): LocalDate {
        return if (prefs.futureTripsSwitch) {
            LocalDate.ofEpochDay(prefs.controlDate)
                .plusDays(Constants.FUTURE_DATES_MAX_SCROLL_DAYS)
                .withDayOfMonth(1)
                .plusMonths(1)
                .minusDays(1)
        } else
            LocalDate.now()
    }

    /**
     * A single tap starts a new range: this day becomes the entry date and the exit date and
     * duration are cleared.
     */
    override fun onDayOfMonthSelected(day: LocalDate) {
        entryDateSelected = day
        exitDateSelected = null
        binding.apply {
            entryDate.text =
                day.format(DateTimeFormatter.ofPattern(getString(R.string.date_pattern_no_ending)))
            exitDate.text = getString(R.string.select_date_text)
            durationValue.text = ""
            entryDate.setTypeface(null, Typeface.NORMAL)
            entryDate.setTextColor(ContextCompat.getColor(this@VisitDataActivity, R.color.normal_day))
            exitDate.setTypeface(null, Typeface.BOLD)
            exitDate.setTextColor(ContextCompat.getColor(this@VisitDataActivity, R.color.black))
        }
        // An entry date must follow the latest visit; the end day of a finished visit is also allowed
        setButtonEnabled(
            latestEntryDate == null ||
                    if (!day.isEqual(latestEntryDate) || latestVisitUnfinished) day.isAfter(latestEntryDate) else true
        )
    }

    /**
     * Handles a full or partial range from the calendar; either end may be null, and the matching
     * label then shows the select prompt in bold.
     */
    override fun onDateRangeSelected(selectedDays: Pair<LocalDate?, LocalDate?>) {
        entryDateSelected = selectedDays.first
        exitDateSelected = selectedDays.second

        binding.apply {
            if (entryDateSelected == null) {
                entryDate.text = getString(R.string.select_date_text)
                entryDate.setTypeface(null, Typeface.BOLD)
                entryDate.setTextColor(ContextCompat.getColor(this@VisitDataActivity, R.color.black))
            } else {
                entryDate.text =
                    entryDateSelected?.format(
                        DateTimeFormatter.ofPattern(
                            getString(R.string.date_pattern_no_ending)
                        )
                    )
                entryDate.setTypeface(null, Typeface.NORMAL)
                entryDate.setTextColor(
                    ContextCompat.getColor(
                        this@VisitDataActivity,
                        R.color.normal_day
                    )
                )
            }
            if (exitDateSelected == null) {
                exitDate.text = getString(R.string.select_date_text)
                exitDate.setTypeface(null, Typeface.BOLD)
                exitDate.setTextColor(
                    ContextCompat.getColor(
                        this@VisitDataActivity,
                        R.color.black
                    )
                )
                durationValue.text = ""
            } else {
                exitDate.text =
                    exitDateSelected?.format(
                        DateTimeFormatter.ofPattern(
                            getString(R.string.date_pattern_no_ending)
                        )
                    )
                exitDate.setTypeface(null, Typeface.NORMAL)
                exitDate.setTextColor(
                    ContextCompat.getColor(
                        this@VisitDataActivity,
                        R.color.normal_day
                    )
                )
                // The duration counts both ends, so entry 1 June and exit 3 June give 3 days.
                durationValue.text =
                    if (exitDateSelected == null ||
                        entryDateSelected == null
                    ) ""
                    else (exitDateSelected!!.toEpochDay() - entryDateSelected!!.toEpochDay() + 1).toString()
            }
        }
        // With an incomplete range, OK needs an entry date that passes the same latest-visit check
        // as a single tap; with both ends set, OK is always enabled.
        setButtonEnabled(
            (entryDateSelected == null || exitDateSelected == null).run {
                if (this)
                    entryDateSelected != null &&
                            (latestEntryDate == null ||
                                    if (!entryDateSelected!!.isEqual(latestEntryDate) || latestVisitUnfinished) entryDateSelected!!.isAfter(
                                        latestEntryDate
                                    ) else true)
                else true
            }
        )
    }

    /**
     * Sets whether the button is enabled and changes its background and text colors to match.
     */
    private fun setButtonEnabled(state: Boolean) {
        binding.okButton.apply {
            isEnabled = state
            setBackgroundColor(
                ContextCompat.getColor(
                    this@VisitDataActivity,
                    if (state) R.color.colorPrimary else R.color.inactive_bkg
                )
            )
            setTextColor(
                ContextCompat.getColor(
                    this@VisitDataActivity,
                    if (state) R.color.white else R.color.inactive_txt
                )
            )
        }
    }

}
