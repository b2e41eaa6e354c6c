/*
 * Pager tabs in display order; positions map to ordinals.
 */
package com.talrario.ui.start

enum class Page {
    STAMPS, PLANNER
}
