/*
 * Checks when AutobackupManager.getSpreadsheetData returns anything. The helpers save visits to
 * the device, rewrite the last-backup table and read the result, all on one background thread.
 * Null means there is nothing to upload; otherwise the map holds one entry per profile, keyed by
 * profile name. The period starts 180 days before today: a visit ending before it is ignored, and
 * a start is compared only when it lies inside it.
 */
package com.talrario.autobackup

import com.talrario.data.DataRepository
import com.talrario.data.VisitsDatabase
import com.talrario.data.entity.LastBackupVisit
import com.talrario.data.entity.Userprofile
import com.talrario.data.entity.Visit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.LocalDate
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class AutobackupManagerTest {

    private val today = LocalDate.now()
    private val periodStart = today.minusDays(180)
    private val background = Executors.newSingleThreadExecutor()
    /**
     * Both are resolved from Koin when the test instance is built, so the app's Koin context must
     * already be running then.
     */
    private val db: VisitsDatabase = GlobalContext.get().get()
    private val manager = AutobackupManager(GlobalContext.get().get<DataRepository>())

    /**
     * Runs block on the single background thread and blocks until it ends; a failure inside comes
     * back wrapped by get().
     */
    private fun <T> io(block: () -> T): T = background.submit<T> { block() }.get()

    private fun backup(vararg visits: Visit) = io {
        // Clears the table first, so each call replaces the whole backed-up snapshot instead of
        // adding to it.
        db.lastBkpVisitDao().deleteAll()
        visits.forEach { db.lastBkpVisitDao().insert(LastBackupVisit(it.id!!, it.startDate, it.endDate, today, it.userId!!)) }
    }

    private fun save(vararg visits: Visit) = io { visits.forEach { db.visitDao().insertVisit(it) } }

    private fun data() = io { manager.getSpreadsheetData(today) }

    @Test
    fun uploadsOnlyWhenSomeProfileDiffersFromTheBackup() {
        // the default profile, made when the database is first opened, and a second one
        val first = io { while (db.userprofileDao().fetchUserprofilesAsc().isEmpty()) Thread.sleep(10); db.userprofileDao().fetchUserprofilesAsc()[0] }
        val second = io { db.userprofileDao().insertUserprofile(Userprofile(name = "Ben", isSelected = false)); db.userprofileDao().fetchUserprofilesAsc().last() }
        // Starts 200 days back, before the period, but ends 150 days back, inside it, so its end
        // is compared and its start is not.
        val anna = Visit(id = 1, startDate = today.minusDays(30), endDate = today.minusDays(20), userId = first.id)
        val ben = Visit(id = 2, startDate = today.minusDays(200), endDate = today.minusDays(150), userId = second.id)
        // nothing on the device, nothing backed up
        assertNull(data())

        save(anna, ben)
        backup(anna, ben)
        assertNull(data())

        // a changed end in one profile: every profile is sent
        backup(anna, ben.copy(endDate = today.minusDays(151)))
        // The entry carries the device's end, 150 days back, not the backup's 151: the data comes
        // from the device.
        assertEquals(listOf(ben.startDate to ben.endDate), data()!!["Ben"]!!.map { it.startDate to it.endDate })
        // Two entries, although only the second profile's visit changed.
        assertEquals(2, data()!!.size)

        // a changed start counts only inside the calculation period
        backup(anna, ben.copy(startDate = today.minusDays(201)))
        // The start moved from 200 to 201 days back, and both lie before the period, so no change
        // counts.
        assertNull(data())
        // This start moves from 30 to 31 days back, inside the period, so it counts and both
        // profiles are sent.
        backup(anna.copy(startDate = today.minusDays(31)), ben)
        assertEquals(2, data()!!.size)

        // a visit more or less
        backup(anna)
        // The backup lacks the second visit that the device still has.
        assertEquals(2, data()!!.size)

        // titles and visits that ended before the period are not compared
        save(anna.copy(title = "Rome"), Visit(id = 3, startDate = today.minusDays(300), endDate = periodStart.minusDays(1), userId = first.id))
        backup(anna, ben)
        // The third visit ends at periodStart minus one day, 181 days back, so it is left out even
        // though the backup lacks it.
        assertNull(data())
    }
}
