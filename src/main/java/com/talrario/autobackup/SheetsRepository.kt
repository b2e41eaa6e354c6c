package com.talrario.autobackup

import com.google.api.services.sheets.v4.model.Spreadsheet

/**
 * Hands the spreadsheets the backup builds to the Sheets API client.
 */
class SheetsRepository(private val sheetsAPIClient: SheetsAPIClient) {
    fun createSpreadsheet(spreadsheet: Spreadsheet) = sheetsAPIClient.createSpreadsheet(spreadsheet)
}
