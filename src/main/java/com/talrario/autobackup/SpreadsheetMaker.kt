/*
 * Turns a map of profile names to visits into a Sheets API Spreadsheet model without sending it
 * anywhere. The nested makers form a chain, Spreadsheet to Sheet to GridData to RowData to
 * CellData, each building one level and delegating the next. They share only the Context used to
 * look up the date pattern.
 */
package com.talrario.autobackup

import android.content.Context
import com.google.api.services.sheets.v4.model.CellData
import com.google.api.services.sheets.v4.model.ExtendedValue
import com.google.api.services.sheets.v4.model.GridData
import com.google.api.services.sheets.v4.model.RowData
import com.google.api.services.sheets.v4.model.Sheet
import com.google.api.services.sheets.v4.model.SheetProperties
import com.google.api.services.sheets.v4.model.Spreadsheet
import com.google.api.services.sheets.v4.model.SpreadsheetProperties
import com.talrario.R
import com.talrario.data.entity.Visit
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class SpreadsheetMaker(val context: Context) {

    fun create(
        spreadsheetTitle: String, spreadsheetData: LinkedHashMap<String, List<Visit>>
    ): Spreadsheet {
        val spreadsheet = Spreadsheet()
        val sheetMaker = VisitsSheetMaker(context)
        val sheets: MutableList<Sheet> = mutableListOf()
        val prop = SpreadsheetProperties()
        prop.title = spreadsheetTitle
        spreadsheet.properties = prop
        // Adds one sheet per map entry, in the map's iteration order and titled by its key; an
        // empty map yields a spreadsheet with no sheets.
        spreadsheetData.forEach { (userProfileName, visits) ->
            sheets.add(
                element = sheetMaker.create(
                    userProfileName, visits
                )
            )
        }

        spreadsheet.sheets = sheets

        return spreadsheet
    }

    private class VisitsSheetMaker(val context: Context) {

        fun create(
            title: String,
            visitList: List<Visit>
        ): Sheet {
            val sheet = Sheet()
            val sheetProperties = SheetProperties()
            val gridDataList: MutableList<GridData> = mutableListOf()
            val gridDataMaker = GridDataMaker(context)
            // Each sheet gets a single data block anchored at row 0, column 0, the top-left cell,
            // since Sheets grid indexes are zero-based.
            val gridData =
                gridDataMaker.create(visitList, 0, 0)

            sheetProperties.title = title

            sheet.properties = sheetProperties

            gridDataList.add(gridData)

            sheet.data = gridDataList

            return sheet
        }
    }

    private class GridDataMaker(val context: Context) {

        fun create(
            visitList: List<Visit>,
            startRow: Int,
            startColumn: Int
        ): GridData {
            val gridData = GridData()
            val rowDataList: MutableList<RowData> = mutableListOf()
            val rowDataMaker = RowDataMaker(context)

            gridData.startRow = startRow
            gridData.startColumn = startColumn

            // Visits become consecutive rows from the anchor with no header row, so the visit at
            // list index 2 lands on row startRow + 2.
            visitList.forEach {
                rowDataList.add(rowDataMaker.create(it.startDate, it.endDate, it.title))
            }

            gridData.rowData = rowDataList

            return gridData
        }

    }

    private class RowDataMaker(val context: Context) {

        /**
         * The cells are the start date, the end date (left blank while the visit is unfinished),
         * then the comment only when non-null, so every comment stands in the third column. The
         * date pattern is looked up from resources on every call.
         */
        fun create(startDate: LocalDate, endDate: LocalDate?, comment: String?): RowData {
            val rowData = RowData()
            val cellDataList: MutableList<CellData> = mutableListOf()
            val cellDataMaker = CellDataMaker()
            // The pattern comes from a string resource, so the output can vary with the resource
            // configuration; the same resource formats the date in the worker's spreadsheet title.
            val startDateFormatted = startDate.format(
                DateTimeFormatter.ofPattern(
                    context.getString(
                        R.string.date_pattern_no_ending
                    )
                )
            )

            cellDataList.add(cellDataMaker.create(startDateFormatted))

            if (endDate != null) {
                val endDateFormatted =
                    endDate.format(DateTimeFormatter.ofPattern(context.getString(R.string.date_pattern_no_ending)))

                cellDataList.add(cellDataMaker.create(endDateFormatted))
            } else {
                cellDataList.add(cellDataMaker.create(""))
            }

            if (comment != null) cellDataList.add(cellDataMaker.create(comment))

            rowData.setValues(cellDataList)

            return rowData
        }
    }

    private class CellDataMaker {

        fun create(data: String): CellData {
            val cellData = CellData()

            // Every value, dates included, is sent as a string value, so the sheet holds text
            // rather than date cells.
            cellData.userEnteredValue = ExtendedValue().setStringValue(data)

            return cellData
        }
    }
}
