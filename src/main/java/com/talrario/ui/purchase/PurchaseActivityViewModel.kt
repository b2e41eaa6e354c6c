/*
 * An AndroidX ViewModel with no state or methods of its own.
 */
package com.talrario.ui.purchase

import androidx.lifecycle.ViewModel

class PurchaseActivityViewModel : ViewModel()
