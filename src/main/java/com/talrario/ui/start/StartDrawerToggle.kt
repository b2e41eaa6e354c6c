/*
 * Ties the navigation drawer to the action bar and adds side effects. Opening the drawer may start
 * a tutorial, and closing it hides the profile panel and the keyboard.
 */
package com.talrario.ui.start

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout
import android.view.View
import com.talrario.R

class StartDrawerToggle(private val activity: StartActivity, layout: DrawerLayout):
    ActionBarDrawerToggle(activity, layout, R.string.drawer_open, R.string.drawer_close) {

    override fun onDrawerOpened(drawerView: View) {
        // trigger tutorials
        when {
            // At most one tutorial runs per opening. The autobackup one waits until the autostamps
            // tutorial has been marked shown.
            !activity.prefs.tutorialShownAutostamps -> activity.showTutorialAllDrawer()
            !activity.prefs.tutorialShownAutobackup -> activity.showTutorialAutobackup()
        }

        super.onDrawerOpened(drawerView)
    }

    override fun onDrawerClosed(drawerView: View) {
        activity.hideProfilePanel()
        activity.hideKeyboard()

        super.onDrawerClosed(drawerView)
    }
}
