/*
 * Mutable selection counts plus an update flag, true by default.
 */
package com.talrario.ui.start

data class SelectionInfo(var selectedItemsCount: Int = 0,
                         var confirmableItemsCount: Int = 0,
                         var triggerUpdate: Boolean = true)
