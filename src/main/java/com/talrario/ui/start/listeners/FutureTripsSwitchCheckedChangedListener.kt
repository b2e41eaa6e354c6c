/*
 * Handles the future trips switch. Turning it on saves the preference at once. Turning it off
 * first counts future visits from today, and if there are any, it asks the user to confirm
 * deleting them. The preference becomes false only when no future visits exist or the user
 * confirms the deletion.
 */
package com.talrario.ui.start.listeners

import android.os.Handler
import android.os.Looper
import android.widget.CompoundButton

import androidx.appcompat.app.AlertDialog

import com.talrario.R
import com.talrario.data.DataRepository
import com.talrario.data.Prefs
import com.talrario.ui.start.StartActivity

import org.threeten.bp.LocalDate

class FutureTripsSwitchCheckedChangedListener(
  private val activity: StartActivity,
  private val repo: DataRepository,
  private val prefs: Prefs
) :
  CompoundButton.OnCheckedChangeListener {


  override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
    // Ignores changes that already match the preference, such as the re-check made by the dialog's
    // cancel paths, so they do not open the dialog again.
    if (prefs.futureTripsSwitch != isChecked) {
      if (!isChecked) {
        val today = LocalDate.now()
        if (repo.fetchFutureVisitsCount(today) > 0) {
          showWarning(compoundButton)
        } else {
          prefs.futureTripsSwitch = isChecked
        }
      } else {
        prefs.futureTripsSwitch = isChecked
      }

    }
  }

  /**
   * Asks to confirm deleting future visits; on cancel resets switch to the previous state
   */
  private fun showWarning(compoundButton: CompoundButton) {
    val builder = AlertDialog.Builder(activity)
    builder.setTitle(R.string.cancel_future_title)
    builder.setMessage(R.string.cancel_future_message)
    // Confirming deletes the future visits and leaves the switch off; the preference is set on the
    // main looper about 100 ms later.
    builder.setPositiveButton(R.string.autostamp_ok) { _, _ ->
      repo.deleteFutureVisits()
      //update the switch preference after a short delay
      Handler(Looper.getMainLooper()).postDelayed(
        { prefs.futureTripsSwitch = false },
        100
      )
    }
    builder.setNegativeButton(R.string.autostamp_cancel) { _, _ ->
      compoundButton.isChecked = true
    }
    // Back or an outside tap cancels as the cancel button does.
    builder.setOnCancelListener { compoundButton.isChecked = true }
    val alertDialog = builder.create()
    alertDialog.show()
  }


}
