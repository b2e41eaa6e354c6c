/*
 * Shows one user's visits in a RecyclerView fed by the activity-scoped VisitListViewModel, and
 * turns list gestures and view-model events into selection, editing, deleting, confirming and
 * tutorial actions. A long press toggles selection in the adapter and reports the counts to the
 * view model; its actionDelete and actionConfirm events come back here, hand the chosen visits to
 * the view model and show an undo snackbar. A tap opens VisitDataActivity for a result, and
 * onActivityResult copies the returned dates and title into the matching visit before saving it.
 * actionSnackbar and snackbarTimestamp are shared by the two snackbar flows and
 * outsideTapObserver, and userId is kept across recreation so visitsObserver can detect a profile
 * switch. onCreateView must build binding and adapter before onActivityCreated registers the
 * observers that use them.
 */
package com.talrario.ui.start.stamps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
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
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.talrario.R
import com.talrario.Tracker
import com.talrario.calculation.VisitCalculator
import com.talrario.data.Prefs
import com.talrario.data.entity.Visit
import com.talrario.databinding.FragmentStampsBinding
import com.talrario.ui.Constants
import com.talrario.ui.details.VisitDataActivity
import com.talrario.ui.start.SelectionInfo
import com.talrario.ui.start.StartActivity
import com.talrario.ui.start.TutorialDialog
import com.talrario.ui.start.TutorialDialogCloseListener
import com.talrario.ui.start.VisitListViewModel
import com.talrario.ui.view.VisitRowView
import com.talrario.utils.getActivity
import org.koin.android.ext.android.inject
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import kotlin.math.min

class StampsFragment : Fragment() {
    companion object {
        val TAG = StampsFragment::class.simpleName
        /**
         * Bundle key under which userId survives recreation; onCreateView reads it back in place
         * of the value from prefs.
         */
        val STATE_USER_ID: String = "state_user_id"

        fun newInstance() = StampsFragment()
    }

    private val prefs: Prefs by inject()
    private val tracker: Tracker by inject()
    /**
     * Set in onAttach to the hosting StartActivity. Because onAttach runs before onCreateView,
     * VisitListUpdateCallback receives the activity rather than null.
     */
    var activityCallback: OnFullScreenReachedListener? = null
    private lateinit var viewModel: VisitListViewModel
    private lateinit var adapter: VisitAdapter
    private lateinit var visitListUpdateCallback: VisitListUpdateCallback
    /**
     * Last value from viewModel.latestVisit. The tutorialEvent handler reads it to decide whether
     * the unfinished-visit tutorial applies.
     */
    var latestVisit: Visit? = null
    /**
     * The delete or confirm snackbar most recently shown. Each onDismissed compares its own
     * snackbar against this field, so an older snackbar cannot reset the timestamp of a newer one.
     */
    var actionSnackbar: Snackbar? = null
    /**
     * Time in milliseconds when actionSnackbar was shown, or 0 when none is active.
     * outsideTapObserver only dismisses the snackbar while this is positive.
     */
    var snackbarTimestamp: Long = 0
    /**
     * User whose visits the current adapter shows. It stays -1 until onCreateView runs, and
     * visitsObserver compares it with prefs.userId to detect a profile switch.
     */
    var userId: Int = -1
    private lateinit var binding: FragmentStampsBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentStampsBinding.inflate(inflater, container, false)
        userId = prefs.userId
        // A restored value replaces the one from prefs. If the profile changed while the fragment
        // was gone, the first visits emission sees the mismatch and rebuilds the adapter.
        savedInstanceState?.let {
            userId = it.get(STATE_USER_ID) as Int
        }
        visitListUpdateCallback =
            VisitListUpdateCallback(binding.recycler, activityCallback)
        // A long press toggles one row's selection and republishes the selected and confirmable
        // counts. A tap edits the visit only inside the calculation period; otherwise it explains
        // with a snackbar.
        val visitOnClickedListener = object : VisitOnClickedListener {
            override fun onLongPress(position: Int) {
                adapter.toggleSelection(position)
                viewModel.toggleActionMode(
                    SelectionInfo(
                        adapter.getSelectedItemCount(),
                        adapter.confirmableItemsCount
                    )
                )
            }

            override fun onClicked(position: Int, visit: Visit, beyondCalculationPeriod: Boolean) {
                if (!beyondCalculationPeriod) {
                    // Ends any action mode with zero selected before leaving for the editor, so no
                    // selection is left behind.
                    viewModel.toggleActionMode(SelectionInfo(0, 0))
                    startActivityForResult(
                        VisitDataActivity.newIntent(
                            context!!,
                            visit.id,
                            Pair(visit.startDate, visit.endDate)
                        ),
                        Constants.REQUEST_CODE_VISIT
                    )
                } else {
                    Snackbar.make(
                        binding.root,
                        R.string.forbidden_edit_message,
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            }
        }
        // First adapter. visitsObserver replaces it with a new instance when the user changes, so
        // other code must read the field and not keep its own copy.
        adapter = VisitAdapter(
            prefs,
            visitListUpdateCallback,
            visitOnClickedListener
        )
        binding.recycler.layoutManager = LinearLayoutManager(context)
        binding.recycler.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        val dateFormatPattern = getString(R.string.date_pattern_no_ending)
        binding.recycler.itemAnimator = VisitItemAnimator(dateFormatPattern)
        binding.recycler.adapter = adapter
        // Reports true when a drag starts and false when scrolling goes idle.
        // SCROLL_STATE_SETTLING is ignored, so during a fling the last reported value stays true
        // until the list stops.
        binding.recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        viewModel.onVisitListScrollStateChanged(false)
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        viewModel.onVisitListScrollStateChanged(true)
                    }
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so this fragment and everything else obtaining
        // VisitListViewModel from the same activity share one instance and its LiveData.
        viewModel = ViewModelProviders.of(requireActivity()).get(VisitListViewModel::class.java)
        viewModel.visits.observe(viewLifecycleOwner, visitsObserver)
        viewModel.latestVisit.observe(viewLifecycleOwner, latestVisitObserver)
        viewModel.outsideTap.observe(viewLifecycleOwner, outsideTapObserver)
        viewModel.toolbarOffset.observe(viewLifecycleOwner, toolbarOffsetObserver)
        // Only a selection count of zero clears the adapter's selection, passing along whether the
        // rows should be updated.
        viewModel.actionMode.observe(viewLifecycleOwner, Observer { selectionInfo ->
            if (selectionInfo.selectedItemsCount == 0)
                adapter.clearSelections(selectionInfo.triggerUpdate)
        })
        // The selected visits are read before the selection is cleared, then deleted only
        // tentatively. confirmDeleteVisits makes the deletion final when the snackbar is dismissed
        // without undo.
        viewModel.actionDelete.observe(viewLifecycleOwner, Observer {
            val recentlyDeletedItems = adapter.getSelectedItems()
            adapter.clearSelections()
            viewModel.toggleActionMode(SelectionInfo(0, 0))
            viewModel.deleteVisitsTemporary(recentlyDeletedItems)

            // Captured by both the undo action and onDismissed. Undo sets it to false, so the
            // dismissal that follows the action skips confirmDeleteVisits.
            var removed = true
            // Stays up for 10000 ms unless it is swiped away, replaced, or dismissed by an outside
            // tap after its first second.
            actionSnackbar = Snackbar
                .make(
                    binding.root,
                    resources.getQuantityString(
                        R.plurals.item_action_deleted,
                        recentlyDeletedItems.size,
                        recentlyDeletedItems.size
                    ),
                    10000
                )
                .addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        // Any dismissal without undo (timeout, swipe, outside tap or a newer
                        // snackbar) makes the deletion permanent.
                        if (removed) {
                            viewModel.confirmDeleteVisits(recentlyDeletedItems)
                        }
                        // Reset so outsideTapObserver stops dismissing once this snackbar is gone,
                        // unless a newer one has replaced it.
                        if (transientBottomBar === actionSnackbar) snackbarTimestamp = 0
                    }
                })
                .setAction(
                    resources.getString(R.string.undo_text)
                ) {
                    // Restoring visits sets shouldAutoAdjustControlDate, but only while
                    // futureTripsSwitch is on. onActivityResult sets the same flag unconditionally
                    // after an edit.
                    if (prefs.futureTripsSwitch) {
                        prefs.shouldAutoAdjustControlDate = true
                    }
                    viewModel.undoDeleteVisits(recentlyDeletedItems)
                    removed = false
                    val snackbar = Snackbar.make(
                        binding.root,
                        resources.getQuantityString(
                            R.plurals.item_action_restored,
                            recentlyDeletedItems.size,
                            recentlyDeletedItems.size
                        ),
                        Snackbar.LENGTH_SHORT
                    )
                    // Show the restore message shortly after the undo snackbar goes away
                    binding.root.postDelayed(
                        { snackbar.show() },
                        200
                    )
                }
                .setActionTextColor(Color.CYAN)
            // Outside taps within the first 1000 ms after this moment are ignored by
            // outsideTapObserver.
            snackbarTimestamp = System.currentTimeMillis()

            // The host activity receives the same snackbar reference; the cast relies on the host
            // being StartActivity, as onAttach does.
            val activity = context?.getActivity()

            (activity as StartActivity).snackbar = actionSnackbar
            actionSnackbar?.show()
        })
        // The empty-list tutorial is offered until its dialog has been closed once. The
        // unfinished-visit tutorial applies only when the latest visit has no end date.
        viewModel.tutorialEvent.observe(viewLifecycleOwner, Observer {
            if (!prefs.tutorialShownVisitsEmpty)
                showTutorialVisitsEmpty()
            latestVisit?.let {
                if (it.endDate == null && !prefs.tutorialShownVisitsUnfinished) {
                    showTutorialVisitsUnfinished()
                }
            }
        })
        // Confirming removes the future label from the confirmable visits and undo restores it.
        // Nothing is pending here, so onDismissed only resets the timestamp.
        viewModel.actionConfirm.observe(viewLifecycleOwner, Observer {
            val confirmedItems = adapter.getConfirmableItems()
            viewModel.toggleActionMode(SelectionInfo(0, 0, false))
            viewModel.removeFutureLabel(confirmedItems)
            actionSnackbar = Snackbar
                .make(
                    binding.root,
                    resources.getQuantityString(
                        R.plurals.item_action_confirmed,
                        confirmedItems.size,
                        confirmedItems.size
                    ),
                    10000
                )
                .addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        if (transientBottomBar === actionSnackbar) snackbarTimestamp = 0
                    }
                })
                .setAction(
                    resources.getString(R.string.undo_text)
                ) {
                    if (prefs.futureTripsSwitch) {
                        prefs.shouldAutoAdjustControlDate = true
                    }
                    viewModel.restoreFutureLabel(confirmedItems)
                    val snackbar = Snackbar.make(
                        binding.root,
                        resources.getQuantityString(
                            R.plurals.item_action_confirm_reverted,
                            confirmedItems.size,
                            confirmedItems.size
                        ),
                        Snackbar.LENGTH_SHORT
                    )
                    // Show the revert message shortly after the undo snackbar goes away
                    binding.root.postDelayed(
                        { snackbar.show() },
                        200
                    )
                }
                .setActionTextColor(Color.CYAN)
            snackbarTimestamp = System.currentTimeMillis()

            val activity = context?.getActivity()

            (activity as StartActivity).snackbar = actionSnackbar
            actionSnackbar?.show()
        })
        // Rebinds every row 200 ms after the control date changes, without submitting a new list.
        viewModel.controlDateChange.observe(viewLifecycleOwner, Observer {
            binding.root.postDelayed({
                adapter.notifyDataSetChanged()
            }, 200)
        })
    }

    override fun onResume() {
        super.onResume()
        // Re-lays out the empty placeholder 200 ms after resuming, the same step visitsObserver
        // takes on a profile switch.
        binding.root.postDelayed({
            binding.emptyPlaceholder.requestLayout()
        }, 200)
    }

    /**
     * Handles only RESULT_OK for REQUEST_CODE_VISIT; every other result is passed straight to the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                Constants.REQUEST_CODE_VISIT -> {
                    prefs.shouldAutoAdjustControlDate = true
                    // The range arrives as a serialized Pair whose second element is null for a
                    // visit without an exit date.
                    val range = data!!.getSerializableExtra(VisitDataActivity.VISIT_RANGE) as Pair<LocalDate, LocalDate?>
                    val id = data.getIntExtra(VisitDataActivity.VISIT_ID, -1)
                    val title = data.getStringExtra(VisitDataActivity.VISIT_TITLE)

                    // A missing id defaults to -1 and skips saving. So does an id not found in the
                    // currently observed list.
                    if (id >= 0) {
                        val existingVisit = viewModel.visits.value?.firstOrNull { it.id == id }
                        existingVisit?.let {
                            val entryDate = range.first
                            // Future flags are computed against today. A start two days ahead with
                            // no end gives isFutureStart true and isFutureEnd false, because a
                            // null end falls back to false.
                            val future = range.first.isAfter(LocalDate.now())
                            val exitDate = range.second
                            val exitFuture = range.second?.isAfter(LocalDate.now()) ?: false
                            // copy keeps every other field of the stored visit and reassigns it to
                            // the current prefs user.
                            val updatedVisit = existingVisit.copy(
                                startDate = entryDate,
                                isFutureStart = future,
                                endDate = exitDate,
                                isFutureEnd = exitFuture,
                                title = title,
                                userId = prefs.userId
                            )
                            viewModel.saveVisit(updatedVisit)
                        }
                    }

                    // Set after any OK result for this request, even when nothing was saved.
                    prefs.animationEnabled = true
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // getActivity resolves the context to its activity, which is then cast to StartActivity
        // and kept as the listener.
        val activity = context.getActivity()
        activityCallback = activity as StartActivity
    }

    /**
     * With futureTripsSwitch on and at least one future visit, the header shows only the future
     * count. Otherwise it shows the list size with the start of the calculation period derived
     * from the control date. A null list counts as 0.
     */
    private fun updateTripsHeader(visits: List<Visit>?) {
        val futureVisitsCount = viewModel.getFutureVisitsCountByUser(userId)
        if (prefs.futureTripsSwitch && futureVisitsCount > 0) {
            binding.tripsHeader.text =
            resources.getQuantityString(
                R.plurals.future_visits_summary,
                futureVisitsCount,
                futureVisitsCount
            )
        } else {
            val visitsCount = visits?.size ?: 0
            // prefs.controlDate holds a day count from the epoch and is turned back into a
            // LocalDate here.
            val controlDate = LocalDate.ofEpochDay(prefs.controlDate)
            val periodStart = VisitCalculator.getCalculationPeriodStart(controlDate)
            val formatter =  DateTimeFormatter.ofPattern(resources.getString(R.string.date_pattern_with_ending))
            val date = periodStart.format(formatter)
            binding.tripsHeader.text =
                resources.getQuantityString(R.plurals.visits_summary, visitsCount, visitsCount, date)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_USER_ID, userId)
    }

    /**
     * On a profile switch, builds a new adapter and listener, swaps it in and records the new
     * userId so later emissions skip this branch. Every emission then updates the placeholder, the
     * list and the header.
     */
    private val visitsObserver = Observer<List<Visit>> {
        if (prefs.userId != userId) {
            tracker.trackChangeProfile()
            binding.root.postDelayed({
                binding.emptyPlaceholder.requestLayout()
            }, 200)

            // The replacement adapter needs its own listener, which behaves the same as the one
            // built in onCreateView.
            val visitOnClickedListener = object : VisitOnClickedListener {
                override fun onLongPress(position: Int) {
                    adapter.toggleSelection(position)
                    viewModel.toggleActionMode(
                        SelectionInfo(
                            adapter.getSelectedItemCount(),
                            adapter.confirmableItemsCount
                        )
                    )
                }

                override fun onClicked(position: Int, visit: Visit, beyondCalculationPeriod: Boolean) {
                    if (!beyondCalculationPeriod) {
                        viewModel.toggleActionMode(SelectionInfo(0, 0))
                        startActivityForResult(
                            VisitDataActivity.newIntent(
                                context!!,
                                visit.id,
                                Pair(visit.startDate, visit.endDate)
                            ),
                            Constants.REQUEST_CODE_VISIT
                        )
                    } else {
                        Snackbar.make(
                            binding.root,
                            R.string.forbidden_edit_message,
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            adapter = VisitAdapter(
                prefs,
                visitListUpdateCallback,
                visitOnClickedListener
            )
            // Passing true removes and recycles the rows currently attached, so no row bound by
            // the old adapter stays on screen.
            binding.recycler.swapAdapter(adapter, true)
            userId = prefs.userId
        }

        // The placeholder shows for a null or empty list.
        binding.emptyPlaceholder.visibility = if (it.isNullOrEmpty()) View.VISIBLE else View.GONE
        adapter.submitList(it)
        updateTripsHeader(it)
    }

    /**
     * A null latest visit is stored as null and shows no tutorial.
     */
    private val latestVisitObserver = Observer<Visit> {
        latestVisit = it
        if (it != null && it.endDate == null && !prefs.tutorialShownVisitsUnfinished) {
            showTutorialVisitsUnfinished()
        }
    }

    /**
     * Dismisses only when a snackbar is active and has been visible for over a second. Shown at
     * time t, a tap at t+400 ms is ignored and one at t+1500 ms dismisses it, which for a delete
     * finalizes the deletion.
     */
    private val outsideTapObserver = Observer<Void> {
        if ((System.currentTimeMillis() - snackbarTimestamp > 1000) && snackbarTimestamp > 0) {
            actionSnackbar?.dismiss()
        }
    }

    /**
     * The bottom margin moves only while the placeholder is visible, with null treated as 0. The
     * offset is forwarded to the update callback in every case.
     */
    private val toolbarOffsetObserver = Observer<Int> {
        if (binding.emptyPlaceholder.visibility == View.VISIBLE) {
            val params = binding.emptyPlaceholder.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = it ?: 0
            binding.emptyPlaceholder.requestLayout()
        }
        visitListUpdateCallback.setToolbarOffset(it)
    }

    /**
     * After 500 ms, and only if still attached with the placeholder visible, highlights the trips
     * header using its on-screen bounds. The shown flag is set only when the dialog closes, so it
     * can appear again until then.
     */
    private fun showTutorialVisitsEmpty() {
        binding.root.postDelayed( {
            if (isAdded) {
                if (binding.emptyPlaceholder.visibility == View.VISIBLE) {
                    val location = IntArray(2)
                    binding.tripsHeader.getLocationOnScreen(location)
                    val width = binding.tripsHeader.width
                    val height = binding.tripsHeader.height
                    val rectF = RectF(
                        location[0].toFloat(),
                        location[1].toFloat(),
                        location[0].toFloat() + width.toFloat(),
                        location[1].toFloat() + height.toFloat()
                    )

                    val dialogFragment = TutorialDialog.newInstance(
                        R.string.onboarding_empty_visits,
                        R.string.got_it,
                        rectF,
                        20
                    )
                    dialogFragment.setTutorialDialogCloseListener(object : TutorialDialogCloseListener {
                        override fun onTutorialDialogClosed() {
                            prefs.tutorialShownVisitsEmpty = true
                        }
                    })
                    val manager = requireActivity().supportFragmentManager
                    dialogFragment.show(manager, "tut_empty")
                }
            }
        }, 500)
    }

    /**
     * After 1000 ms, and only if still attached and resumed, circles the exit stamp of the first
     * attached row, which is cast to VisitRowView. A 48×40 stamp gives a centre 24 and 20 px from
     * its top-left corner and a radius of 20.
     */
    private fun showTutorialVisitsUnfinished() {
        binding.root.postDelayed({
            if (isAdded && isResumed) {
                val itemView = binding.recycler.getChildAt(0) as VisitRowView
                val exitStampView = itemView.binding.exitStamp

                val location = IntArray(2)
                exitStampView.getLocationOnScreen(location)
                val width = exitStampView.width
                val height = exitStampView.height
                val radius = min(width, height)

                val dialogFragment = TutorialDialog.newInstance(
                    R.string.onboarding_unfinished_visit,
                    R.string.got_it,
                    Point(location[0] + width / 2, location[1] + height / 2),
                    radius / 2
                )
                dialogFragment.setTutorialDialogCloseListener(object : TutorialDialogCloseListener {
                    override fun onTutorialDialogClosed() {
                        prefs.tutorialShownVisitsUnfinished = true
                    }
                })
                dialogFragment.show(parentFragmentManager, "tut_unfinished")
            }
        }, 1000)
    }

    /**
     * StartActivity is cast to this type in onAttach. This fragment never calls these methods; it
     * only passes the listener to VisitListUpdateCallback.
     */
    interface OnFullScreenReachedListener {
        fun onStartReached()

        fun onEndReached()
    }
}
