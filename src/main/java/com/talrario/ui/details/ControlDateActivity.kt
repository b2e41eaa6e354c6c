/*
 * Screen for picking one control date on a calendar that also shows the stored visits, and for
 * returning that date to the caller. The date starts from prefs, or from saved state after
 * recreation. It changes in onDayOfMonthSelected and is returned as a Serializable extra under
 * CONTROL_DATE when OK is pressed. The calendar calls back through DatePickerController for its
 * bounds, the single-day selection mode and each pick.
 */
package com.talrario.ui.details

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.talrario.R
import com.talrario.data.Prefs
import com.talrario.data.entity.Visit
import com.talrario.databinding.ActivityControlDateBinding
import com.talrario.ui.BaseActivity
import com.talrario.ui.Constants
import com.talrario.ui.view.calendar.DatePickerController


import org.koin.android.ext.android.inject
import org.koin.androidx.scope.activityRetainedScope
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.scope.getViewModel
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class ControlDateActivity : BaseActivity(), DatePickerController {
    private val binding: ActivityControlDateBinding by lazy {
        ActivityControlDateBinding.inflate(layoutInflater)
    }

    private val prefs: Prefs by inject()
    /**
     * The view model comes from the activity-retained Koin scope, so it survives configuration
     * changes.
     */
    private val viewModel: VisitDataViewModel by lazy { activityRetainedScope().getViewModel(owner = { ViewModelOwner.from(this) }) }

    /**
     * now() is only a placeholder; onCreate always overwrites it before first use.
     */
    private var controlDate = LocalDate.now()
    private var latestExitDate: LocalDate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.title = null


        // The saved value takes precedence over prefs, so a pick made before rotation survives.
        if (savedInstanceState != null) {
            controlDate = savedInstanceState[CONTROL_DATE] as LocalDate
        } else {
            // prefs.controlDate holds a count of days since the epoch.
            controlDate = LocalDate.ofEpochDay(prefs.controlDate)
        }

        // A null latest visit leaves latestExitDate unchanged, but the calendar still scrolls on
        // every emission.
        viewModel.latestVisit.observe(this) { latest: Visit? ->
            latest?.apply {
                latestExitDate = endDate
            }
            binding.calendar.scrollToOffset()
        }
        viewModel.visits.observe(this) { visits: List<Visit>? ->
            val visitListOfPairs: MutableList<Pair<LocalDate, LocalDate?>> = ArrayList()
            visits?.forEach { visit ->
                visitListOfPairs.add(Pair(visit.startDate, visit.endDate))
                // This call sits inside the loop with the growing list. For three visits,
                // addVisits receives 1, then 2, then 3 pairs; an empty or null list never calls
                // it.
                binding.calendar.addVisits(visitListOfPairs)
            }
        }

        binding.selectedDate.text = controlDate.format(DateTimeFormatter.ofPattern(getString(R.string.date_pattern_no_ending)))
        // From here the calendar asks this activity for its date bounds and selection mode.
        binding.calendar.controller = this

        // Preselect the control date: the stored one, or the pick restored after recreation
        binding.calendar.setSelectedDays(Pair(controlDate, null))

        // Returns the current controlDate, whether it was picked now, restored, or still the
        // stored value.
        binding.okButton.setOnClickListener {
            val intent = Intent().apply {
                putExtra(CONTROL_DATE, controlDate)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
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

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Clear the focus from fields when something else is touched
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN is checked. The raw screen coordinates are compared with the field's
        // global visible rect, and the event always reaches super.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val rect = Rect()
                v.getGlobalVisibleRect(rect)
                if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Today is the earliest date the calendar may offer.
     */
    override fun getMinDate(): LocalDate? = LocalDate.now()

    /**
     * The limit is counted from the stored control date, not from the current pick. If
     * FUTURE_DATES_MAX_SCROLL_DAYS were 90 and the stored date were 10 days ahead, the limit would
     * fall 100 days from today.
     */
    override fun getMaxDate(): LocalDate? = LocalDate.ofEpochDay(prefs.controlDate).plusDays(Constants.FUTURE_DATES_MAX_SCROLL_DAYS)

    override fun onDateRangeSelected(selectedDays: Pair<LocalDate, LocalDate>) {
        // NOOP
    }

    // Select a single day instead of a range
    override fun simpleDateSelector(): Boolean = true

    /**
     * Every pick updates the label and enables OK; there is no path back to disabled here.
     */
    override fun onDayOfMonthSelected(day: LocalDate) {
        controlDate = day
        binding.selectedDate.text = controlDate.format(DateTimeFormatter.ofPattern(getString(R.string.date_pattern_no_ending)))
        setButtonEnabled(true)
    }

    /**
     * Keeps the enabled flag and the button colours in step.
     */
    private fun setButtonEnabled(enabled: Boolean) {
        binding.okButton.isEnabled = enabled
        binding.okButton.setBackgroundColor(ContextCompat.getColor(this, if (enabled) R.color.colorPrimary else R.color.inactive_bkg))
        binding.okButton.setTextColor(ContextCompat.getColor(this, if (enabled) R.color.white else R.color.inactive_txt))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The threetenbp LocalDate is Serializable; onCreate reads it back under the same key.
        outState.putSerializable(CONTROL_DATE, controlDate)
    }

    companion object {
        const val CONTROL_DATE = "control_date"

        /**
         * The intent carries no extras. A caller that wants the picked date must start it for a
         * result and read CONTROL_DATE.
         */
        fun newIntent(context: Context): Intent = Intent(context, ControlDateActivity::class.java)
    }
}
