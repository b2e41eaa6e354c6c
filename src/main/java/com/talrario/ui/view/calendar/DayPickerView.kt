package com.talrario.ui.view.calendar

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talrario.R
import com.talrario.data.Prefs
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.threeten.bp.LocalDate

/**
 * Interfata care contine tot calendarul si permite scroll-ul
 */
class DayPickerView @JvmOverloads constructor(context: Context,
                                              attrs: AttributeSet? = null,
                                              defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle), KoinComponent {

    protected var mAdapter: SimpleMonthAdapter? = null

    /**
     * Elemente de proprietate pentru a implementa scroll-ul corect
     */
    protected var mPreviousScrollPosition: Long = 0
    protected var mPreviousScrollState = 0
    protected var mCurrentScrollState = 0

    /**
     * Scrool-ul curent din calendar
     */
    private var scrollIndex = 0
    private val prefs: Prefs by inject()

    /**
     * lista cu zilele in care a fost in strainatate si cele in care s-a intors
     */
    private var visits: List<Pair<LocalDate?, LocalDate?>> = mutableListOf()

    /**
     * La setare se pregateste adapterul si se ataseaza listei
     */
    var controller: DatePickerController? = null
        set(value) {
            // Only the first assignment builds the adapter, with this controller; later ones just
            // refresh the existing adapter.
            field = value
            setUpAdapter()
            adapter = mAdapter
        }

    protected var typedArray: TypedArray? = null
        private set

    private var scrollListener: OnScrollListener? = null

    init {
        // In the layout editor no styled attributes are read and no layout manager is set.
        if (!isInEditMode) {
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.DayPickerView)


            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            init(context)
        }
    }

    /**
     * Creaza o instanta noua a calendarului
     */
    fun reloadCalendar() {
        // A new adapter drops any selection passed earlier; only the stored visits are applied
        // again.
        mAdapter = SimpleMonthAdapter(context, prefs, controller, typedArray)
        adapter = mAdapter
        mAdapter?.setVisits(visits)
        scrollIndex = mAdapter!!.getMonthPositionByValue(LocalDate.now().monthValue)
        scrollToOffset()
    }

    /**
     * Adauga intervalele in care a fost in strainatate
     */
    fun addVisits(visit: List<Pair<LocalDate?, LocalDate?>>) {
        visits = visit
        // Before an adapter exists the visits are only stored, and they reach the calendar at
        // reloadCalendar.
        mAdapter?.setVisits(visits)
    }

    /**
     * Marcheaza zilele selectate si retine luna lor pentru scroll
     *
     * @param selectedDays intervalul selectat
     */
    fun setSelectedDays(selectedDays: Pair<LocalDate?, LocalDate?>) {
        mAdapter?.setSelectedDays(selectedDays)

        if (selectedDays.first != null) {
            val month = selectedDays.first!!.monthValue
            // The adapter must already exist here, set up through controller or reloadCalendar, or
            // this throws.
            scrollIndex = mAdapter!!.getMonthPositionByValue(month)
        } else if (selectedDays.second != null) {
            val month = selectedDays.second!!.monthValue
            scrollIndex = mAdapter!!.getMonthPositionByValue(month)
        }
    }

    /**
     * Scrolleaza, dupa 200 ms, la luna retinuta in scrollIndex
     */
    fun scrollToOffset() {
        // scrollIndex is read when the delayed call runs, so changes within the 200 ms move the
        // target.
        postDelayed({ scrollToPosition(scrollIndex) }, 200)
    }

    /**
     * Initializeaza view-ul RecyclerView
     *
     * @param context activity-ul parinte
     */
    fun init(context: Context) {
        layoutManager = LinearLayoutManager(context)

        scrollListener = object : OnScrollListener() {
            override fun onScrolled(recyclerview: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerview, dx, dy)
                val child = recyclerview.getChildAt(0) as SimpleMonthView

                // Holds only the last vertical step, not the total offset.
                mPreviousScrollPosition = dy.toLong()
                mPreviousScrollState = mCurrentScrollState
            }
        }
        // After the listener exists, so that setUpListView attaches it.
        setUpListView()
    }

    /**
     * Creaza adapterul daca lipseste si il reimprospateaza
     */
    protected fun setUpAdapter() {
        if (mAdapter == null) {
            mAdapter = SimpleMonthAdapter(context, prefs, controller, typedArray)
            scrollIndex = mAdapter!!.getMonthPositionByValue(LocalDate.now().monthValue)
        }

        // Runs even when the adapter already existed, so the current data is redrawn.
        mAdapter!!.notifyDataSetChanged()
    }

    /**
     * Proprietatile RecyclerView-ului
     */
    protected fun setUpListView() {
        isVerticalScrollBarEnabled = false
        setOnScrollListener(scrollListener)
        setFadingEdgeLength(0)
    }
}
