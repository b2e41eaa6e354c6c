package com.talrario.autobackup

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.services.sheets.v4.Sheets
import com.google.api.services.sheets.v4.model.Spreadsheet
import timber.log.Timber

class SheetsAPIClient(
    private val googleAccountCredential: GoogleAccountCredential,
    private val transport: HttpTransport,
    private val jsonFactory: JsonFactory,
    private val applicationName: String
) {

    /**
     * A new client is built on every call, using the credential given at construction.
     */
    private fun getSheetsAPI(): Sheets {
        return Sheets.Builder(transport, jsonFactory, googleAccountCredential)
            .setApplicationName(applicationName)
            .setRootUrl(rootUrl)
            .build()
    }

    companion object {
        val KEY_ID = "spreadsheetId"
        val KEY_URL = "spreadsheetUrl"

        /** The Sheets server the client talks to. */
        var rootUrl: String = Sheets.DEFAULT_ROOT_URL
    }

    /**
     * This is a blocking network request, so it must run off the main thread. Any exception is
     * logged and thrown on, so the caller knows the backup failed.
     */
    fun createSpreadsheet(spreadSheet: Spreadsheet) {
        try {
            getSheetsAPI().spreadsheets().create(spreadSheet).execute()
        } catch (e: Exception) {
            Timber.e(e.message)
            throw e
        }
    }
}
