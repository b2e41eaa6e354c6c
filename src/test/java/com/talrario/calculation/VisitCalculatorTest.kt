package com.talrario.calculation

import android.app.Application
import com.jakewharton.threetenabp.AndroidThreeTen
import com.talrario.data.entity.Remainder
import com.talrario.data.entity.Visit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.threeten.bp.LocalDate
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** 90 days in any 180: the control date 2024-06-30 looks back to 2024-01-03. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VisitCalculatorTest {

    private val today = LocalDate.of(2024, 6, 30)

    @Before
    fun setUp() = AndroidThreeTen.init(RuntimeEnvironment.getApplication())

    private fun visit(start: String, end: String?) =
        Visit(startDate = LocalDate.parse(start), endDate = end?.let { LocalDate.parse(it) })

    private fun remaining(vararg visits: Visit) =
        (VisitCalculator.calculateRemainingDays(visits.toList(), today) as CalculationSuccess).value

    @Test
    fun countsBothEndsOfVisitsInsideTheWindowOnly() {
        // 10 + 5 days; the October visit ended before the window.
        assertEquals(75, remaining(visit("2023-10-01", "2023-10-20"), visit("2024-03-01", "2024-03-10"), visit("2024-05-01", "2024-05-05")))
        assertEquals(90, remaining())
    }

    @Test
    fun sharedDayOfBackToBackVisitsCountsOnce() {
        assertEquals(70, remaining(visit("2024-03-01", "2024-03-10"), visit("2024-03-10", "2024-03-20")))
    }

    @Test
    fun visitReachingBackPastTheWindowCountsFromTheWindowStart() {
        // 2024-01-03 .. 2024-01-12 lie in the window: 10 days.
        assertEquals(80, remaining(visit("2023-12-24", "2024-01-12")))
    }

    @Test
    fun unfinishedLastVisitCountsUpToTheCurrentDate() {
        assertEquals(80, remaining(visit("2024-03-01", "2024-03-01"), visit("2024-06-22", null)))
    }

    @Test
    fun overstayIsNegative() {
        // 122 days from 1 March to 30 June: 32 over.
        assertEquals(-32, remaining(visit("2024-03-01", "2024-06-30")))
        assertEquals(0, VisitCalculator.calculateAuthorizedStay(today, listOf(visit("2024-03-01", "2024-06-30"))))
    }

    @Test
    fun authorizedStayCountsDaysThatLeaveTheWindowMeanwhile() {
        assertEquals(90, VisitCalculator.calculateAuthorizedStay(today, emptyList()))
        assertEquals(70, VisitCalculator.calculateAuthorizedStay(today, listOf(visit("2024-06-01", "2024-06-20"))))
        // Only 2 days remain today, but the old days leave the window one by one while staying.
        val old = listOf(visit("2024-01-01", "2024-03-30"))
        assertEquals(2, (VisitCalculator.calculateRemainingDays(old, today) as CalculationSuccess).value)
        assertEquals(90, VisitCalculator.calculateAuthorizedStay(today, old))
    }

    @Test
    fun plannerNamesTheDayTheAuthorizedStayGrows() {
        // From 19 September a stay reaches 28 November, when the June days start to leave.
        val plans = VisitCalculator.calculatePlannerDays(today, listOf(visit("2024-06-01", "2024-06-20")))
        assertEquals(mapOf(LocalDate.of(2024, 9, 19) to Remainder(70, 90)), plans)
    }

    @Test
    fun plannerHasNothingToPlanWhileInsideWithNoDaysLeftWhereverTheListPutsTheOpenVisit() {
        // 60 days in January to March, then inside since 1 June: 90 used today.
        val inside = listOf(visit("2024-01-10", "2024-03-09"), visit("2024-06-01", null))
        // a planner that misses the open visit looks for a day that never comes: a daemon thread, given 20 s
        val planner = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
        for (visits in listOf(inside, inside.reversed())) {
            assertEquals(null, planner.submit<Any?> { VisitCalculator.calculatePlannerDays(today, visits) }.get(20, TimeUnit.SECONDS))
        }
    }

    @Test
    fun currentDateBeforeTheLatestVisitIsAnError() {
        val result = VisitCalculator.calculateRemainingDays(listOf(visit("2024-06-01", "2024-07-10")), today)
        assertTrue((result as CalculationError).error is IllegalArgumentException)
    }
}
