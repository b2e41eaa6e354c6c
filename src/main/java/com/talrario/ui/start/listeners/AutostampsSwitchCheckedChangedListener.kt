/*
 * Reacts to the auto stamps switch. When it is turned on, the code stores the network country ISO
 * code in Prefs. For five device makers, matched case-insensitively, it also shows a dialog that
 * can open that maker's auto start settings screen. When it is turned off, the stored country and
 * the country change flag are cleared. The switch state is saved to Prefs after either branch, and
 * declining the dialog unchecks the switch, which runs onCheckedChanged again with false.
 */
package com.talrario.ui.start.listeners

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.CompoundButton

import androidx.appcompat.app.AlertDialog

import com.talrario.R
import com.talrario.Tracker
import com.talrario.data.Prefs

/**
 * Listener called to start auto stamp process. If auto stamps are enabled, current country code
 * is being saved
 */
class AutostampsSwitchCheckedChangedListener(
  private val activity: Activity,
  private val prefs: Prefs,
  private val tracker: Tracker
) : CompoundButton.OnCheckedChangeListener {


  override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
    // Tracking runs on every toggle, including the uncheck that the dialog's cancel button makes
    // in code.
    tracker.trackAutostamp(isChecked)
    if (isChecked) {
      // The country is stored before the dialog appears, so it is saved even if the user then
      // cancels; that cancel clears it again through the false branch.
      storeCountry()

      if ("xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)
        || "oppo".equals(Build.MANUFACTURER, ignoreCase = true)
        || "vivo".equals(Build.MANUFACTURER, ignoreCase = true)
        || "Letv".equals(Build.MANUFACTURER, ignoreCase = true)
        || "Honor".equals(Build.MANUFACTURER, ignoreCase = true)
      ) {//以下是根据不同厂商，弹出用户手动设置自启动界面
        requestAutoStartup(compoundButton)
      }
    } else {
      cleanupCountry()
    }

    // This runs after the branch work, and show() does not block, so while the dialog is open the
    // preference already reads true until the user cancels.
    prefs.autostampsSwitch = isChecked
  }

  /**
   * Gets current ISO country code from NetworkCountryIso and saves it for further use in comparison
   */
  private fun storeCountry() {
    // networkCountryIso reports the country of the network the device is registered on, not the
    // SIM's country.
    val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val countryCodeValue = tm.networkCountryIso
    prefs.isoCountryCode = countryCodeValue
    Log.i(TAG, "Autostamps initial country $countryCodeValue")
  }


  /**
   * Clears the stored country code and the country change flag
   */
  private fun cleanupCountry() {
    // Both values are reset, so a later enable starts from the country read at that moment.
    prefs.isoCountryCode = ""
    prefs.countryChangeInProgress = false
  }

  private fun requestAutoStartup(compoundButton: CompoundButton) {
    val builder = AlertDialog.Builder(activity)
    builder.setTitle(R.string.new_autostamp_title)
    builder.setMessage(R.string.autostamp_message)
    builder.setPositiveButton(R.string.autostamp_ok) { _, _ ->
      try {
        val intent = Intent()
        // Build.MANUFACTURER is checked again against the same five names to pick the component;
        // with no match the intent is left without a component.
        if ("xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)) {
          intent.component = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        } else if ("oppo".equals(Build.MANUFACTURER, ignoreCase = true)) {
          intent.component = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
        } else if ("vivo".equals(Build.MANUFACTURER, ignoreCase = true)) {
          intent.component = ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
        } else if ("Letv".equals(Build.MANUFACTURER, ignoreCase = true)) {
          intent.component = ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")
        } else if ("Honor".equals(Build.MANUFACTURER, ignoreCase = true)) {
          intent.component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        }
        // MATCH_DEFAULT_ONLY returns only activities that startActivity could launch, so the
        // launch is skipped when the device lacks the screen; any other exception is only logged.
        val list = activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (list.size > 0) { //有些厂商的设备没有该页面的，防止跳转出错
          activity.startActivity(intent)
        }
      } catch (e: Exception) {
        Log.e("Exception", e.toString())
      }
    }
    // Setting isChecked to false fires onCheckedChanged again with false, which clears the stored
    // country and saves the switch as off.
    builder.setNegativeButton(R.string.autostamp_cancel) { _, _ ->
      compoundButton.isChecked = false
    }
    val alertDialog = builder.create()
    alertDialog.show()
  }

  companion object {
    private const val TAG = "AutostampsSwitchCheckedChangedListener"
  }
}
