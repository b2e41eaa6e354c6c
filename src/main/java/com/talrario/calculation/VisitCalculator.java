/*
 * Computes stay allowances over a rolling window: the days used in the window ending at a given
 * date, the days left out of 90, any overstay, how many consecutive days can still be stayed, and
 * future dates on which that allowance grows. Most methods work on a copy of the visits sorted by
 * end date, with the open visit (null end) last and ties broken by start date, so the latest visit
 * is the last element. An open visit is treated as ending on the current date. Higher-level
 * methods build on calculateUsedDays through the private calculateRemainingDays, which turns
 * errors into exceptions, and no state is kept between calls.
 */
package com.talrario.calculation;

import com.talrario.data.entity.Remainder;
import com.talrario.data.entity.StampType;
import com.talrario.data.entity.Visit;
import com.talrario.ui.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.ChronoUnit;

import timber.log.Timber;

public class VisitCalculator {

    /**
     * Counts the days used inside the window from getCalculationPeriodStart(currentDate) to
     * currentDate. It walks the visits from latest to earliest and sums getDuration() for each
     * visit ending on or after the window start. A day shared by one visit's start and the
     * previous visit's end is counted once, and a visit reaching back before the window is cut to
     * start at the window start. Problems come back as a CalculationError instead of being thrown.
     */
    protected static CalculationResult calculateUsedDays(LocalDate currentDate, List<Visit> visits) {
        if (visits == null || visits.size() == 0) return new CalculationSuccess(0);
        long result = 0;

        LocalDate periodStart = getCalculationPeriodStart(currentDate);

        // The copy leaves the caller's list untouched while it is sorted and edited.
        List<Visit> mutableVisits = Collections.synchronizedList(new ArrayList<>(visits));

        synchronized (mutableVisits) {
            // Sorting by end date puts the latest visit at index size-1, which lets the backward
            // walk stop at the first visit ending before the window.
            Collections.sort(mutableVisits, new Comparator<Visit>() {
                @Override
                public int compare(Visit lhs, Visit rhs) {
                    if (lhs.getEndDate() == null) return 1;
                    if (rhs.getEndDate() == null) return -1;

                    int result = lhs.getEndDate().compareTo(rhs.getEndDate());
                    if (result != 0) {
                        return result;
                    } else {
                        return lhs.getStartDate().compareTo(rhs.getStartDate());
                    }
                }
            });

            // Rejects a currentDate earlier than the latest visit's end, or earlier than its start
            // when that visit is open.
            if (!isValidCurrentDate(currentDate, mutableVisits)) {
                return new CalculationError(new IllegalArgumentException("Current date cannot be before the latest visit"));
            }


            if (mutableVisits.size() > 0) {
                Visit lastVisit = mutableVisits.get(mutableVisits.size() - 1);
                // The open visit is swapped for a copy ending on currentDate, so getDuration and
                // the window test see a real end date.
                if (lastVisit.getEndDate() == null) {
                    Visit visit = new Visit(null, lastVisit.getStartDate(), lastVisit.isFutureStart(), currentDate,
                            currentDate.isAfter(LocalDate.now()), null, StampType.MANUAL, StampType.MANUAL, null, null, Instant.now(), Instant.now(), Instant.now(), Instant.now(), false, null, lastVisit.getUserId()) ;
                    mutableVisits.remove(mutableVisits.size() - 1);
                    mutableVisits.add(visit);
                }

                for (int i = mutableVisits.size() - 1; i >= 0; i--) {
                    if (!isWithinCalculationPeriod(mutableVisits.get(i), periodStart)) {
                        // Visits are sorted by end date, so every earlier visit also ends before
                        // the window and stopping here skips nothing.
                        break;
                    }
                    long visitDuration = mutableVisits.get(i).getDuration();
                    if (i > 0) {
                        if (mutableVisits.get(i - 1).getEndDate() == null) {
                            return new CalculationError(new IllegalStateException("only latest visit can be unfinished"));
                        }
                        if (mutableVisits.get(i).getStartDate().isEqual(mutableVisits.get(i - 1).getEndDate())) {
                            //one day intersection can only exist between consequent visits.
                            // this means what if there are two sequenced visit in database both starting from one day, they will be calculated as one
                            visitDuration--;
                        }
                    }
                    if (mutableVisits.get(i).getStartDate().isBefore(periodStart)) {//to make calculation work for case when user stayed for so long that there is visit starting before provided period
                        if (mutableVisits.get(i).getEndDate() == null) {
                            return new CalculationError(new IllegalStateException("can't stay for so long and have unfinished visit"));
                        }
                        // Counts from the window start through the end date, both included: a
                        // visit ending ten days after periodStart gives 10 + 1 = 11 days. This
                        // replaces the shared-day adjustment made above.
                        visitDuration = ChronoUnit.DAYS.between(periodStart, mutableVisits.get(i).getEndDate()) + 1;
                    }
                    result += visitDuration;
                }
            }
        }
        return new CalculationSuccess(result);
    }

    /**
     * Returns the days left out of 90 at currentDate. With at most 90 days used the answer is 90
     * minus used, so 30 used gives 60. Beyond 90 the answer comes from calculateOverstay and is
     * negative, and any exception on that path is logged and returned as a CalculationError.
     */
    public static CalculationResult calculateRemainingDays(List<Visit> visits, LocalDate currentDate) {
        CalculationResult positiveResult = calculateUsedDays(currentDate, visits);
        if (positiveResult instanceof CalculationError){
            return positiveResult;
        }
        long positiveValue = ((CalculationSuccess)positiveResult).getValue();
        final long customMax = 90;

        long calculationResult;

        if (positiveValue <= customMax) {
            calculationResult = customMax - positiveValue;
        } else {
            //if user stayed in EU for more than ninety days we can also track overstay
            try {
                calculationResult = calculateOverstay(currentDate, visits);
            } catch (Exception e) {
                Timber.e("calculateRemainingDays error");
                return new CalculationError(e);
            }
        }
        return new CalculationSuccess(calculationResult);
    }

    /**
     * Days left at currentDate (90 less the days used), negative when more than 90 are used. A
     * failed calculation is thrown.
     */
    private static long calculateRemainingDays(LocalDate currentDate, List<Visit> visits) {
        CalculationResult result = calculateUsedDays(currentDate, visits);
        if (result instanceof CalculationError) {
            throw new IllegalStateException(((CalculationError) result).getError());
        }
        return 90 - ((CalculationSuccess) result).getValue();
    }

    /**
     * Measures how far the latest visit runs past the allowance. The days left are taken at that
     * visit's start date using only the earlier visits, then compared with the visit's inclusive
     * length up to its end, or up to currentDate if it is open. For example, 10 days left on
     * arrival and a 15-day stay give -(15 - 10) = -5.
     */
    private static long calculateOverstay(LocalDate currentDate, List<Visit> visitSource) {
        if (visitSource == null || visitSource.size() == 0) return 0;

        List<Visit> visits = new ArrayList<>(visitSource);
        Collections.sort(visits, new Comparator<Visit>() {
            @Override
            public int compare(Visit lhs, Visit rhs) {
                if (lhs.getEndDate() == null) return 1;
                if (rhs.getEndDate() == null) return -1;

                int result = lhs.getEndDate().compareTo(rhs.getEndDate());
                if (result != 0) {
                    return result;
                } else {
                    return lhs.getStartDate().compareTo(rhs.getStartDate());
                }
            }
        });

        Visit lastVisit = visits.get(visits.size() - 1);
        LocalDate startDate = lastVisit.getStartDate();
        visits.remove(visits.size() - 1);
        long remaining = calculateRemainingDays(startDate, visits);

        LocalDate endDate = lastVisit.getEndDate();
        if (endDate == null) endDate = currentDate;

        // Adding 1 counts both the start day and the end day.
        long duration = ChronoUnit.DAYS.between(startDate, endDate) + 1;

        // A start on the day the previous visit ended was already counted in that visit, so it is
        // taken off once here.
        if (visits.size() > 0 && startDate.isEqual(visits.get(visits.size() - 1).getEndDate())) {
            duration--;
        }
        // overstay is reported as a negative number of remaining days
        return -1*(duration - remaining);
    }

    /**
     * Returns how many consecutive days, starting at currentDate, can still be stayed. With no
     * visits or nothing used in the window this is 90, and an overstay gives 0; otherwise the
     * count comes from a day-by-day simulation. Throws IllegalArgumentException when currentDate
     * is before the latest visit.
     */
    public static long calculateAuthorizedStay(LocalDate currentDate, List<Visit> visitSource) {
        if (visitSource == null || visitSource.size() == 0) return 90;

        List<Visit> visits = new ArrayList<>(visitSource);
        Collections.sort(visits, new Comparator<Visit>() {
            @Override
            public int compare(Visit lhs, Visit rhs) {
                if (lhs.getEndDate() == null) return 1;
                if (rhs.getEndDate() == null) return -1;

                int result = lhs.getEndDate().compareTo(rhs.getEndDate());
                if (result != 0) {
                    return result;
                } else {
                    return lhs.getStartDate().compareTo(rhs.getStartDate());
                }
            }
        });

        if (!isValidCurrentDate(currentDate, visits)) {
            Timber.e(new IllegalArgumentException("Current date cannot be before the latest visit"));
            throw new IllegalArgumentException("Current date cannot be before the latest visit");
        }

        long remaining = calculateRemainingDays(currentDate, visits);

        long result = 0;

        // Simulates staying from currentDate onward. An open visit is closed at currentDate and a
        // new open visit starting on currentDate is appended. Days are then stepped forward until
        // the remaining count drops below zero, and result counts each day whose remaining count
        // was still zero or more.
        if (remaining >= 0 && remaining < 90) {
            Visit lastVisit = visits.get(visits.size() - 1);

            Visit visit;
            if (lastVisit.getEndDate() == null) {
                visit = new Visit(null, lastVisit.getStartDate(), lastVisit.isFutureStart(), currentDate,
                        currentDate.isAfter(LocalDate.now()), lastVisit.getTitle(), StampType.MANUAL, StampType.MANUAL, null, null, Instant.now(), Instant.now(), Instant.now(), Instant.now(), false, null, lastVisit.getUserId());
                visits.remove(visits.size() - 1);
                visits.add(visit);
            }

            LocalDate day = currentDate;

            visits.add(new Visit(null, currentDate, false, null,
                    false, null, StampType.MANUAL, null, null, null, Instant.now(), null, Instant.now(), null, false, null, lastVisit.getUserId()));
            // If the previous visit ended on currentDate, today is already counted in it and costs
            // nothing new; otherwise today uses up one day.
            if (!visits.get(visits.size() - 2).getEndDate().isEqual(currentDate)) {
                remaining--;
                if (remaining >= 0) {
                    result++;
                }
            }

            // Example with 5 days left, the previous visit ending earlier and no days leaving the
            // window: today leaves 4 (result 1), the next days leave 3, 2, 1 and 0 (result 5), and
            // the day leaving -1 ends the loop, so 5 is returned.
            while (remaining >= 0) {
                day = day.plus(1, ChronoUnit.DAYS);

                long dayRemaining = calculateRemainingDays(day, visits);
                if (dayRemaining >= 0) {
                    result++;
                }
                // remaining falls only when a day truly costs a day. When a used day drops out of
                // the window as the stay grows, dayRemaining stays level and the loop goes on.
                if (dayRemaining < remaining) {
                    remaining--;
                }

                // Rebuilds the appended open visit with the same start date and no end before the
                // next day is tried.
                Visit last = visits.get(visits.size() - 1);
                visit = new Visit(null, last.getStartDate(), last.isFutureStart(), null,
                        false, null, StampType.MANUAL, null, null, null, Instant.now(), null, Instant.now(), null, false, null, last.getUserId());
                visits.remove(visits.size() - 1);
                visits.add(visit);
            }
            // From here remaining holds the day count instead of days left, so the clamp below
            // returns that count.
            remaining = result;
        }
        return Math.max(0, remaining);
    }

    /**
     * Builds a planner mapping future dates, in the order found, to a Remainder made from that
     * day's remaining days and authorized stay. It first skips ahead to the first day with days
     * left and records that day if its authorized stay differs from today's. It then walks forward
     * while the authorized stay is between 1 and 89, recording each day on which it grows, and
     * records the final day if the stay reaches 0. Returns null when there are no visits, when an
     * open visit has no days left, or when nothing is recorded.
     */
    public static LinkedHashMap<LocalDate, Remainder> calculatePlannerDays(LocalDate currentDate, List<Visit> visits) {
        LinkedHashMap<LocalDate, Remainder> plans = new LinkedHashMap<>();

        if (visits == null || visits.size() == 0) return null;

        // Checks the last element of visits in the caller's order, not in a sorted copy.
        if (!isValidCurrentDate(currentDate, visits)) {
            throw new IllegalArgumentException("Current date cannot be before the latest visit");
        }

        // The unfinished visit, wherever the caller's order puts it; only the latest can be one.
        Visit lastVisit = visits.get(0);
        for (Visit visit : visits) {
            if (visit.getEndDate() == null) lastVisit = visit;
        }

        long remaining = calculateRemainingDays(currentDate, visits);

        if (lastVisit.getEndDate() == null && remaining <= 0) {
            return null;
        }

        long authStay = calculateAuthorizedStay(currentDate, visits);

        LocalDate today = currentDate;

        // Steps forward one day at a time until a positive remaining count appears, recomputing
        // the whole window on each step.
        while (remaining <= 0) {
            today = today.plus(1, ChronoUnit.DAYS);
            remaining = calculateRemainingDays(today, visits);
        }
        long authStayToday = calculateAuthorizedStay(today, visits);
        if (authStayToday != authStay) {
            plans.put(today, new Remainder(remaining, authStayToday));
        }

        long authStayDayBefore = authStayToday;

        // Stops once the authorized stay reaches 0 or a full 90.
        while (authStayDayBefore > 0 && authStayDayBefore < 90) {
            today = today.plus(1, ChronoUnit.DAYS);
            remaining = calculateRemainingDays(today, visits);
            authStayToday = calculateAuthorizedStay(today, visits);
            if (authStayToday > authStayDayBefore) {
                plans.put(today, new Remainder(remaining, authStayToday));
            }
            authStayDayBefore = authStayToday;
        }

        if (authStayDayBefore == 0){
            plans.put(today, new Remainder(remaining, authStayDayBefore));
        }

        if (plans.size() == 0) return null;
        return plans;
    }

    /**
     * True when the end date is on or after periodStart. It needs a non-null end, which
     * calculateUsedDays ensures by closing an open latest visit first.
     */
    private static boolean isWithinCalculationPeriod(Visit visit, LocalDate periodStart) {
        return visit.getEndDate().isEqual(periodStart) || visit.getEndDate().isAfter(periodStart);
    }

    /**
     * Only the last element is tested, so this relies on the latest visit being last in the list.
     * A null or empty list counts as invalid.
     */
    private static boolean isValidCurrentDate(LocalDate currentDate, List<Visit> visits) {
        if (visits == null || visits.size() == 0) return false;
        Visit latestVisit = visits.get(visits.size() - 1);
        if (latestVisit.getEndDate() != null) {
            return latestVisit.getEndDate().isBefore(currentDate) || latestVisit.getEndDate().isEqual(currentDate);
        } else {
            return latestVisit.getStartDate().isBefore(currentDate) || latestVisit.getStartDate().isEqual(currentDate);
        }
    }

    /**
     * The returned date is itself inside the window, because isWithinCalculationPeriod accepts an
     * end date equal to it.
     */
    public static LocalDate getCalculationPeriodStart(LocalDate currentDate) {
        return currentDate.minus(Constants.CALCULATION_PERIOD_LENGTH, ChronoUnit.DAYS);
    }

    /**
     * Returns the epoch day of the latest visit's end date, or its start date if the visit is
     * open, but never earlier than today. With no visits it returns today, and a visit that ended
     * last month also gives today's epoch day.
     */
    public static Long recalculateControlDate(List<Visit> visits) {
        if (visits == null || visits.size() == 0) return LocalDate.now().toEpochDay();
        List<Visit> mutableVisits = new ArrayList<>(visits);
        Collections.sort(mutableVisits, new Comparator<Visit>() {
            @Override
            public int compare(Visit lhs, Visit rhs) {
                if (lhs.getEndDate() == null) return 1;
                if (rhs.getEndDate() == null) return -1;

                int result = lhs.getEndDate().compareTo(rhs.getEndDate());
                if (result != 0) {
                    return result;
                } else {
                    return lhs.getStartDate().compareTo(rhs.getStartDate());
                }
            }
        });

        Visit lastVisit = mutableVisits.get(mutableVisits.size() - 1);
        LocalDate controlDate = lastVisit.getEndDate();
        if (controlDate == null) controlDate = lastVisit.getStartDate();
        if (controlDate.isBefore(LocalDate.now())) controlDate = LocalDate.now();

        return controlDate.toEpochDay();
    }
}
