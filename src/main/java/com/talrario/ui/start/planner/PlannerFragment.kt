/*
 * Turns the shared visit list into a list of recharge events and shows it, with a placeholder when
 * there are none. Each visits emission from the activity-scoped VisitListViewModel is run through
 * VisitCalculator against the control date in Prefs. The result goes to RechargeEventsAdapter, and
 * its hash and emptiness are reported back to the view model. The placeholder's visibility also
 * serves as the "there are events" flag that the tutorial code reads. The planner tutorial can
 * start from onResume or from setUserVisibleHint, and is suppressed once the dialog's close
 * callback sets the Prefs flag.
 */
package com.talrario.ui.start.planner

import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.talrario.R
import com.talrario.calculation.CalculationSuccess
import com.talrario.calculation.VisitCalculator
import com.talrario.data.Prefs
import com.talrario.data.entity.RechargeEvent
import com.talrario.data.entity.Visit
import com.talrario.databinding.FragmentPlannerBinding
import com.talrario.ui.start.TutorialDialog
import com.talrario.ui.start.TutorialDialogCloseListener
import com.talrario.ui.start.VisitListViewModel
import org.koin.android.ext.android.getKoin
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class PlannerFragment : Fragment() {


    private lateinit var viewModel: VisitListViewModel
    /**
     * Resolved from Koin on first access rather than when the fragment is constructed.
     */
    private val prefs: Prefs by lazy { getKoin().get<Prefs>() }

    private lateinit var adapter: RechargeEventsAdapter
    private lateinit var binding: FragmentPlannerBinding


    /**
     * Every emission rebuilds the whole event list from scratch.
     */
    private val visitsObserver = Observer<List<Visit>> { visits ->
        updatePlannerInfo(visits)
    }

    // keeps the visible placeholder above the toolbar offset
    private val toolbarOffsetObserver = Observer<Int> {
        // The margin is only changed while the placeholder is shown; a null offset counts as 0.
        if (binding.emptyPlaceholder.visibility == View.VISIBLE) {
            (binding.emptyPlaceholder.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = it ?: 0
            binding.emptyPlaceholder.requestLayout()
        }
    }


    companion object {

        fun newInstance() =
            PlannerFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Every later method reads binding, so they must run after this; setUserVisibleHint guards
        // with isInitialized because it can come first.
        binding = FragmentPlannerBinding.inflate(inflater, container, false)
        adapter = RechargeEventsAdapter()
        binding.plannerView.layoutManager = LinearLayoutManager(context)
        binding.plannerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        binding.plannerView.adapter = adapter
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so sibling pages share this instance; observing with
        // viewLifecycleOwner stops delivery when the view is destroyed.
        viewModel = ViewModelProviders.of(requireActivity()).get(VisitListViewModel::class.java)

        viewModel.visits.observe(viewLifecycleOwner, visitsObserver)
        viewModel.toolbarOffset.observe(viewLifecycleOwner, toolbarOffsetObserver)
    }

    override fun onResume() {
        super.onResume()
        // re-layout the placeholder shortly after resuming
        binding.root.postDelayed({ binding.emptyPlaceholder.requestLayout() }, 200)

        if (userVisibleHint && !prefs.tutorialShownPlanner) {
            showTutorialPlanner()
        }
    }

    private fun updatePlannerInfo(visits: List<Visit>) {
        val rechargeEvents = mutableListOf<RechargeEvent>()
        val datePatternWithEnding = resources.getString(R.string.date_pattern_with_ending)
        val datePatternNoEnding = resources.getString(R.string.date_pattern_no_ending)

        // All UI updates run only when the remaining-days calculation succeeds; otherwise the
        // adapter and placeholder keep their old state, and only the empty-list report below
        // happens.
        if (VisitCalculator.calculateRemainingDays(visits, LocalDate.ofEpochDay(prefs.controlDate)) is CalculationSuccess) {
            // Seeded with the authorized stay on the control date, then replaced by each recharge
            // entry's total. Example: seed 10 and an entry of 30 give a local delta of 20 (" + 20
            // days"). The real date is the key plus 10 days, RechargeEvent.delta is 10, and the
            // seed becomes 30.
            var previousAuthorizedDaysRemainder = VisitCalculator.calculateAuthorizedStay(LocalDate.ofEpochDay(prefs.controlDate), visits)
            val mapDayAuthorizedDays = VisitCalculator.calculatePlannerDays(LocalDate.ofEpochDay(prefs.controlDate), visits)

            // Starts visible with the default text; the first positive entry hides it.
            binding.emptyPlaceholder.visibility = View.VISIBLE
            binding.emptyPlaceholder.text = getString(R.string.planner_placeholder)
            mapDayAuthorizedDays?.let { map ->
                 for (item in map.entries) {
                    // Entries with zero or negative authorized days add no row.
                    if (item.value.authorizedDays > 0) {
                        val delta = (item.value.authorizedDays - previousAuthorizedDaysRemainder)
                        val rechargeMessage = " + " +
                                resources.getQuantityString(
                                    R.plurals.day_string,
                                    delta.toInt(), delta.toInt())

                        val totalMessage = resources.getQuantityString(
                            R.plurals.allowed_day_string,
                            item.value.authorizedDays.toInt(), item.value.authorizedDays)

                        rechargeEvents.add(
                            RechargeEvent(
                                plannedRechargeDate = item.key.format(DateTimeFormatter.ofPattern(datePatternNoEnding)),
                                realRechargeDate = item.key.plusDays(previousAuthorizedDaysRemainder).format(DateTimeFormatter.ofPattern(datePatternNoEnding)),
                                delta = previousAuthorizedDaysRemainder,
                                rechargeMessage = rechargeMessage,
                                totalMessage = totalMessage))
                        previousAuthorizedDaysRemainder = item.value.authorizedDays
                        binding.emptyPlaceholder.visibility = View.GONE

                    } else {
                        // Each non-positive entry overwrites the text, so the last one wins, even
                        // if the placeholder is already hidden.
                        binding.emptyPlaceholder.text = getString(R.string.forbidden_stay, item.key.format(DateTimeFormatter.ofPattern(datePatternWithEnding) ))
                    }
                }
            }


            adapter.updateEvents(rechargeEvents)

            binding.plannerSummary.text = ""
        }

        // The hash lets the view model tell recalculations apart; this also runs when the
        // calculation failed, with an empty list.
        viewModel.onPlannerDataRecalculated(rechargeEvents.hashCode(), rechargeEvents.isEmpty())
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Covers the case where the page becomes visible after it has already been resumed; the
        // pager may mark it visible before its view, and so the binding, exists.
        if (isVisibleToUser && !prefs.tutorialShownPlanner && this::binding.isInitialized) {
            // only when there are recharge events to point at
            if (binding.emptyPlaceholder.visibility == View.GONE) {
                showTutorialPlanner()
            }
        }
    }

    /**
     * Shows the planner tutorial after a short delay
     */
    private fun showTutorialPlanner() {
        // The delay gives the list time to lay out rows before their position is measured.
        binding.root.postDelayed({
            // skip if the fragment is no longer attached and resumed
            if (isAdded && isResumed) {
                // check if there is at least one recharge event on the list and highlight it
                if (binding.emptyPlaceholder.visibility == View.GONE) {
                    // Highlights the first attached child, which is only the top row while the
                    // list is scrolled to the top; its rectangle is taken in screen coordinates.
                    val rechargeEventView = binding.plannerView.getChildAt(0)
                    val location = IntArray(2)
                    rechargeEventView.getLocationOnScreen(location)
                    val width = rechargeEventView.width
                    val height = rechargeEventView.height
                    val rectF = RectF(location[0].toFloat(),
                        location[1].toFloat(),
                        location[0].toFloat() + width,
                        location[1].toFloat() + height)

                    TutorialDialog.newInstance(
                        R.string.onboarding_planner,
                        R.string.got_it,
                        rectF,
                        20).let {
                            it.setTutorialDialogCloseListener(object : TutorialDialogCloseListener {
                                override fun onTutorialDialogClosed() {
                                    // The flag is only set from the close callback, so until then
                                    // the tutorial can be triggered again on a later resume.
                                    prefs.tutorialShownPlanner = true
                                }
                            })
                            it.show(requireActivity().supportFragmentManager, "tut_planner")
                        }
                }
            }
        }, 500)
    }
}
