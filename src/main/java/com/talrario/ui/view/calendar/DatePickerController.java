package com.talrario.ui.view.calendar;

import kotlin.Pair;

import org.threeten.bp.LocalDate;

/**
 * The screen hosting a DayPickerView: the selectable bounds, the selection mode and the taps.
 */
public interface DatePickerController {
    LocalDate getMinDate();

    LocalDate getMaxDate();

    boolean simpleDateSelector();

    void onDayOfMonthSelected(LocalDate day);

    void onDateRangeSelected(Pair<LocalDate, LocalDate> selectedDays);
}
