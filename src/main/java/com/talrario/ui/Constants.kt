package com.talrario.ui

object Constants {
    // The calculation period is the day itself and the 179 days before it (180 days in all).
    const val CALCULATION_PERIOD_LENGTH = 179L
    // Visits that ended longer ago than this are removed by the cleanup; a year keeps more than a
    // calculation period.
    const val PRESERVATION_TIME = 365L
    // How far past the control date the calendar reaches with future trips on.
    const val FUTURE_DATES_MAX_SCROLL_DAYS = 180L

    const val REQUEST_CODE_VISIT = 1
    const val REQUEST_CODE_CONTROL_DATE = 2
    const val REQUEST_CODE_LANGUAGE = 3
    const val REQUEST_CODE_PURCHASE = 4
    const val REQUEST_CODE_PICK_IMAGE = 5
    const val REQUEST_CODE_SIGN_IN = 6
    const val REQUEST_CODE_GET_ACCOUNTS = 7
}
