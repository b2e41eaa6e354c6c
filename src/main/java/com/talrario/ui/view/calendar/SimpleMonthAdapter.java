/*
 * Shows one month per list position, counting forward from the controller's minimum date, and
 * keeps the user's day or day-range selection together with the list of visits. On bind, each
 * SimpleMonthView receives a map of drawing parameters (month, year, selected ends, week start,
 * selector mode) plus the visits, and is then invalidated. Taps come back from the views through
 * onDayClick into onDayTapped. That method checks the tap against a date window, moves the
 * selection to its next state, reports it to the controller and redraws every month.
 */
package com.talrario.ui.view.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrario.data.Prefs;
import com.talrario.ui.Constants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import kotlin.Pair;

import org.threeten.bp.LocalDate;

public class SimpleMonthAdapter
        extends RecyclerView.Adapter<SimpleMonthAdapter.ViewHolder>
        implements SimpleMonthView.OnDayClickListener {

    private final DatePickerController mController;
    protected static final int MONTHS_IN_YEAR = 12;
    private final Context mContext;
    private final Prefs mPrefs;
    /**
     * Month-of-year (1–12) of the controller's min date, read once at construction;
     * getMonthPositionByValue counts positions from it.
     */
    private final Integer firstMonth;
    private final Integer lastMonth;
    /**
     * Each pair is a visit's first and last day; the last day may be null, and such visits are
     * skipped by the crossing checks in onDayTapped. setVisits replaces the reference rather than
     * copying.
     */
    private List<Pair<LocalDate, LocalDate>> visits = new ArrayList<>();
    /**
     * States: (null, null) nothing chosen, (d, null) a start day, (null, d) an end kept after a
     * rejected range, (a, b) a full range with a not after b.
     */
    private Pair<LocalDate, LocalDate> selectedDays;
    private final TypedArray typedArray;

    public SimpleMonthAdapter(Context context, Prefs prefs, DatePickerController datePickerController, TypedArray typedArray) {
        this.typedArray = typedArray;
        // Starts as an empty pair rather than null, so getFirst and getSecond can be called before
        // any tap.
        selectedDays = new Pair<>(null, null);
        mContext = context;
        mPrefs = prefs;
        mController = datePickerController;
        firstMonth = datePickerController.getMinDate().getMonthValue();
        lastMonth = datePickerController.getMaxDate().getMonthValue();
        init();
    }

    protected void init() {
        //not used
    }

    public void setSelectedDay(LocalDate calendarDay) {
        //not used
    }

    public void setVisits(List<Pair<LocalDate, LocalDate>> visits) {
        this.visits = visits;
        notifyDataSetChanged();
    }

    @Override
    public SimpleMonthAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        SimpleMonthView v = new SimpleMonthView(mContext, typedArray);
        return new SimpleMonthAdapter.ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(SimpleMonthAdapter.ViewHolder holder, int position) {
        SimpleMonthView v = holder.simpleMonthView;
        HashMap<String, Integer> drawingParams = new HashMap<>();
        int selectedBeginDay = -1;
        int selectedBeginMonth = -1;
        int selectedBeginYear = -1;
        int selectedLastDay = -1;
        int selectedLastMonth = -1;
        int selectedLastYear = -1;

        // Set the month and year for this view
        int month = mController.getMinDate().plusMonths(position).getMonthValue() - 1;
        int year = mController.getMinDate().plusMonths(position).getYear();
        boolean isSimpleDateSelector = mController.simpleDateSelector();
        // The simple selector sends only the begin day. Range mode sends both ends. Any end that
        // is unset stays -1.
        if (isSimpleDateSelector) {

            if (selectedDays.getFirst() != null) {
                selectedBeginDay = selectedDays.getFirst().getDayOfMonth();
                selectedBeginMonth = selectedDays.getFirst().getMonthValue() - 1;
                selectedBeginYear = selectedDays.getFirst().getYear();
            }
            // The view is reset before its new parameters are set, because holders are recycled
            // between months.
            v.reuse();

            drawingParams.put(SimpleMonthView.VIEW_PARAMS_SELECTED_BEGIN_YEAR, selectedBeginYear);
            drawingParams.put(SimpleMonthView.VIEW_PARAMS_SELECTED_BEGIN_MONTH, selectedBeginMonth);
            drawingParams.put(SimpleMonthView.VIEW_PARAMS_SELECTED_BEGIN_DAY, selectedBeginDay);
            drawingParams.put(SimpleMonthView.VIEW_PARAMS_YEAR, year);
            drawingParams.put(SimpleMonthView.VIEW_PARAMS_MONTH, month);
            drawingParams.put(SimpleMonthView.VIEW_PARAMS_WEEK_START, Calendar.MONDAY);
            drawingParams.put(SimpleMonthView.SIMPLE_DATE_SELECTOR, 1);

        } else {

            if (selectedDays.getFirst() != null) {
                selectedBeginDay = selectedDays.getFirst().getDayOfMonth();
                selectedBeginMonth = selectedDays.getFirst().getMonthValue() - 1;
                selectedBeginYear = selectedDays.getFirst().getYear();
            }
            if (selectedDays.getSecond() != null) {
                selectedLastDay = selectedDays.getSecond().getDayOfMonth();
                selectedLastMonth = selectedDays.getSecond().getMonthValue() - 1;
                selectedLastYear = selectedDays.getSecond().getYear();
            }
            v.reuse();

            drawingParams.put(SimpleMonthView.VIEW_PARAMS_SELECTED_BEGIN_YEAR, selectedBeginYear);
            drawingParams.put(SimpleMonthView.VIEW_PARAMS_SELECTED_LAST_YEAR, selectedLastYear);
            drawingParams.put(SimpleMonthView.VIEW_PARAMS_SELECTED_BEGIN_MONTH, selectedBeginMonth);
            drawingParams.put(SimpleMonthView.VIEW_PARAMS_SELECTED_LAST_MONTH, selectedLastMonth);
            drawingParams.put(SimpleMonthView.VIEW_PARAMS_SELECTED_BEGIN_DAY, selectedBeginDay);
            drawingParams.put(SimpleMonthView.VIEW_PARAMS_SELECTED_LAST_DAY, selectedLastDay);
            drawingParams.put(SimpleMonthView.VIEW_PARAMS_YEAR, year);
            drawingParams.put(SimpleMonthView.VIEW_PARAMS_MONTH, month);
            drawingParams.put(SimpleMonthView.VIEW_PARAMS_WEEK_START, Calendar.MONDAY);
            drawingParams.put(SimpleMonthView.SIMPLE_DATE_SELECTOR, 0);

        }


        v.setMonthParams(drawingParams);
        v.setVisits(visits);
        v.invalidate();
    }

    @Override
    public long getItemId(int position) {
        // Positions double as item ids.
        return position;
    }

    @Override
    public int getItemCount() {
        // For example, March to August of one year gives 8 − 3 = 5, then +1 = 6 months. November
        // to February of the next year gives 12·0 + 12 − 11 + 2 = 3, then +1 = 4 (Nov, Dec, Jan,
        // Feb). Either total grows by 6 when the future-trips switch is off.
        int futureMonths = 0;
        // 6 extra months when future trips are disabled
        if (!mPrefs.getFutureTripsSwitch()) {
            futureMonths = 6;
        }

        int numberOfMonths = 0;
        if (mController.getMinDate().getYear() == mController.getMaxDate().getYear()) {
            numberOfMonths += futureMonths + mController.getMaxDate().getMonthValue() - mController.getMinDate().getMonthValue();
        } else {
            numberOfMonths += futureMonths + MONTHS_IN_YEAR * (mController.getMaxDate().getYear() - mController.getMinDate().getYear() - 1) +
                    MONTHS_IN_YEAR - mController.getMinDate().getMonthValue() + mController.getMaxDate().getMonthValue();
        }
        numberOfMonths++;
        return numberOfMonths;
    }

    @Override
    public void onDayClick(SimpleMonthView view, LocalDate calendarDay) {

        // A null day is ignored, so the selection and the views stay as they were.
        if (calendarDay != null) {
            onDayTapped(calendarDay);
        }
    }

    protected void onDayTapped(LocalDate calendarDay) {
        // The window opens FUTURE_DATES_MAX_SCROLL_DAYS + 32 days before the control date, which
        // is stored as an epoch day. It closes at getPeriodEnd, or at the control date itself when
        // future trips are off. A tap outside it returns before anything changes or is redrawn.
        LocalDate controlDate = LocalDate.ofEpochDay(mPrefs.getControlDate());
        LocalDate boundDate = controlDate.minusDays(Constants.FUTURE_DATES_MAX_SCROLL_DAYS + 1L + 31L);
        LocalDate periodEnd = getPeriodEnd();

        if (!mPrefs.getFutureTripsSwitch()) {
            periodEnd = controlDate;
        }
        if (calendarDay.isBefore(boundDate) || calendarDay.isAfter(periodEnd)) {
            return;
        }

        if (mController.simpleDateSelector()) {
            selectedDays = new Pair<>(calendarDay, null);
            mController.onDayOfMonthSelected(calendarDay);
        } else if (selectedDays.getFirst() != null && selectedDays.getSecond() == null) {
            if (selectedDays.getFirst().isBefore(calendarDay)) {
                selectedDays = new Pair<>(selectedDays.getFirst(), calendarDay);
            } else {
                selectedDays = new Pair<>(calendarDay, selectedDays.getFirst());
            }

            //Check if dates cross visits
            for (Pair<LocalDate, LocalDate> visit : visits) {
                if (selectedDays.getFirst().isBefore(visit.getFirst()) && visit.getSecond() != null && selectedDays.getSecond().isAfter(visit.getSecond())) { //Selected range contains visit
                    selectedDays = new Pair<>(null, calendarDay);
                    break;
                } else if ((selectedDays.getFirst().isBefore(visit.getFirst()) || selectedDays.getFirst().isEqual(visit.getFirst())) && visit.getSecond() != null && !visit.getSecond().isEqual(visit.getFirst()) //Selected range contains visit 2
                        && (selectedDays.getSecond().isAfter(visit.getSecond()) || selectedDays.getSecond().isEqual(visit.getSecond()))) {
                    selectedDays = new Pair<>(null, calendarDay);
                    break;
                }
            }
            mController.onDateRangeSelected(selectedDays);

        } else if (selectedDays.getFirst() == null && selectedDays.getSecond() != null) {
            if (selectedDays.getSecond().isBefore(calendarDay)) {
                selectedDays = new Pair<>(selectedDays.getSecond(), calendarDay);
            } else {
                selectedDays = new Pair<>(calendarDay, selectedDays.getSecond());
            }

            //Check if dates cross visits
            for (Pair<LocalDate, LocalDate> visit : visits) {
                if (selectedDays.getFirst().isBefore(visit.getFirst()) && visit.getSecond() != null && selectedDays.getSecond().isAfter(visit.getSecond())) { //Selected range contains visit
                    selectedDays = new Pair<>(calendarDay, null);
                    break;
                } else if ((selectedDays.getFirst().isBefore(visit.getFirst()) || selectedDays.getFirst().isEqual(visit.getFirst())) && visit.getSecond() != null && !visit.getSecond().isEqual(visit.getFirst()) && //Selected range contains visit 2
                        (selectedDays.getSecond().isAfter(visit.getSecond()) || selectedDays.getSecond().isEqual(visit.getSecond()))) {
                    selectedDays = new Pair<>(calendarDay, null);
                    break;
                }
            }
            mController.onDateRangeSelected(selectedDays);
        } else {
            selectedDays = new Pair<>(calendarDay, null);
            mController.onDayOfMonthSelected(calendarDay);
        }
        // Every month is rebound, since the old and new selections may lie in different months.
        this.notifyDataSetChanged();
    }

    public Pair<LocalDate, LocalDate> getSelectedDays() {
        return selectedDays;
    }

    /**
     * The pair must be non-null. A full range is reported as a range, and a start day alone as a
     * single day. A pair with both ends null reports nothing but still redraws.
     */
    public void setSelectedDays(Pair<LocalDate, LocalDate> selectedDays) {
        this.selectedDays = selectedDays;
        if (selectedDays.getSecond() != null) {
            mController.onDateRangeSelected(selectedDays);
        } else if (selectedDays.getFirst() != null) {
            mController.onDayOfMonthSelected(selectedDays.getFirst());
        }
        this.notifyDataSetChanged();

    }

    /**
     * Counts steps from firstMonth to val, wrapping from 12 back to 1. For example, firstMonth 11
     * and val 2 give 11→12→1→2, which is position 3. The year is ignored, so the first matching
     * month wins. A val outside 1–12 returns 0.
     */
    public Integer getMonthPositionByValue(int val) {
        int pos = 0;
        int iterator = firstMonth;
        if (val < 1 || val > MONTHS_IN_YEAR) {
            return pos;
        }
        while (iterator != val) {
            iterator++;
            if (iterator > MONTHS_IN_YEAR) {
                iterator = 1;
            }
            pos++;
        }
        return pos;
    }

    /**
     * Last day of the month that contains the control date plus FUTURE_DATES_MAX_SCROLL_DAYS. Taps
     * are capped there while future trips are enabled.
     */
    private LocalDate getPeriodEnd() {
        LocalDate controlDate = LocalDate.ofEpochDay(mPrefs.getControlDate());
        LocalDate maxDate = controlDate.plusDays(Constants.FUTURE_DATES_MAX_SCROLL_DAYS);
        int lastDayOfMonth = maxDate.lengthOfMonth();
        return maxDate.withDayOfMonth(lastDayOfMonth);
    }

    /**
     * The item view must be a SimpleMonthView, or the cast fails. It fills its parent and sends
     * day taps to the adapter passed as listener, which is how they reach onDayClick.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleMonthView simpleMonthView;

        public ViewHolder(final View itemView, SimpleMonthView.OnDayClickListener listener) {
            super(itemView);
            simpleMonthView = (SimpleMonthView) itemView;
            AbsListView.LayoutParams params =
                    new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
            simpleMonthView.setLayoutParams(params);
            simpleMonthView.setClickable(true);
            simpleMonthView.setOnDayClickListener(listener);
        }

    }
}
