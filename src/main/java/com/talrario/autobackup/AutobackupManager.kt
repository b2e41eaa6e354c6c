/*
 * Decides whether a backup upload is needed by comparing each user profile's device visits since
 * the calculation period start with those recorded at the last backup. It returns every profile's
 * device visits when any profile differs, and null when none do.
 */
package com.talrario.autobackup

import com.talrario.calculation.VisitCalculator
import com.talrario.data.DataRepository
import com.talrario.data.entity.LastBackupVisit
import com.talrario.data.entity.Userprofile
import com.talrario.data.entity.Visit
import org.threeten.bp.LocalDate

class AutobackupManager(
    private val repo: DataRepository
) {
    /**
     * Keys are profile names, so a repeated name overwrites the earlier visits while keeping the
     * earlier position. With no profiles the method returns null.
     */
    fun getSpreadsheetData(currentDate: LocalDate): LinkedHashMap<String, List<Visit>>? {
        val data = linkedMapOf<String, List<Visit>>()
        val startDate = VisitCalculator.getCalculationPeriodStart(currentDate)
        var differences = 0
        for (userProfile: Userprofile in repo.fetchUserprofiles()) {
            // TODO: works only with actual visits
            val deviceVisits: List<Visit> =
                repo.fetchActualVisitsOnDeviceByUserprofile(startDate, userProfile.id!!)

            data[userProfile.name] = deviceVisits

            val fileVisits =
                repo.fetchActualVisitsOnGoogleDriveByUserprofile(startDate, userProfile.id)

            if (!areEqual(deviceVisits, fileVisits, currentDate)) {
                differences++
            }
        }

        // We should upload data only if differences exist
        if (differences == 0) return null

        return data
    }

    private fun areEqual(
        deviceVisits: List<Visit>,
        fileVisits: List<LastBackupVisit>,
        currentDate: LocalDate
    ): Boolean {
        // Visits are paired by index, so both lists must come in the same order; sizes of 3
        // against 2 mean unequal at once. A start-date change counts only when the device visit
        // starts after the period start, while any end-date change, including null against a date,
        // counts.
        if (deviceVisits.size != fileVisits.size) return false

        val startDate = VisitCalculator.getCalculationPeriodStart(currentDate)
        var differences = 0
        for (position in deviceVisits.indices) {
            if ((deviceVisits[position].startDate != fileVisits[position].startDate
                        && deviceVisits[position].startDate > startDate)
                || deviceVisits[position].endDate != fileVisits[position].endDate
            ) {
                differences++
            }
        }

        return differences == 0
    }
}
