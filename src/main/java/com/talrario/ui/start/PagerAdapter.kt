/*
 * Feeds the start screen's view pager, with one tab for each Page constant. Each position is
 * turned into a Page by ordinal, and that Page picks both the fragment and its title. Adding a
 * constant therefore needs matching branches here.
 */
package com.talrario.ui.start

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.talrario.R
import com.talrario.ui.start.planner.PlannerFragment
import com.talrario.ui.start.stamps.StampsFragment

class PagerAdapter(
    val context: Context,
    manager: FragmentManager) :
    FragmentPagerAdapter(manager) {

    override fun getItem(position: Int): Fragment {
        // Reordering Page reorders the tabs. A position outside 0 until getCount throws
        // ArrayIndexOutOfBoundsException.
        return when (Page.values()[position]) {
            Page.STAMPS -> StampsFragment.newInstance()
            Page.PLANNER -> PlannerFragment.newInstance()
        }
    }

    override fun getCount(): Int {
        return Page.values().size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (Page.values()[position]) {
            Page.STAMPS -> context.getString(R.string.stamps)
            Page.PLANNER -> context.getString(R.string.planner)
        }
    }
}
