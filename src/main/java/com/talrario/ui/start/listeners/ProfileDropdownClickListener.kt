/*
 * Expands and collapses the profiles panel. Each click hides the keyboard and rotates the dropdown
 * button between 0 and 90 degrees. It also animates the RecyclerView's height between zero and the
 * height of two rows. The button's isActive flag records which way the panel last moved, so each
 * click reverses the previous one.
 */
package com.talrario.ui.start.listeners

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton

import androidx.recyclerview.widget.RecyclerView

import com.talrario.R
import com.talrario.ui.profiles.StatefulImageButton
import com.talrario.ui.start.StartActivity

/**
 * Listener to be used to expand and collapse profiles panel
 */
class ProfileDropdownClickListener(
  activity: Activity,
  profilesView: RecyclerView,
  dropDownButton: ImageButton
) : View.OnClickListener {

  /**
   * These casts throw at construction unless the activity is a StartActivity and the button is a
   * StatefulImageButton.
   */
  private val mActivity: StartActivity = activity as StartActivity
  private val mProfilesView: RecyclerView = profilesView
  private val mDropDownButton: StatefulImageButton = dropDownButton as StatefulImageButton

  override fun onClick(view: View) {

    mActivity.hideKeyboard()

    // The arrow's target angle comes from its own current rotation, and the panel's direction
    // comes from isActive. Any rotation other than exactly 90 targets 90.
    val angle = if (mDropDownButton.rotation == 90f) 0f else 90f
    mDropDownButton.animate()
      .rotation(angle).interpolator = AccelerateDecelerateInterpolator()

    //height of two profile rows plus margin
    val animationTo = mActivity.resources.getDimension(R.dimen.profile_height).toInt() * 2 + 10

    // Example: if profile_height resolves to 48 px, the panel animates between 0 and 106 px (48 *
    // 2 + 10). getDimension returns pixels, and toInt drops any fraction.
    if (!mDropDownButton.isActive) {
      mDropDownButton.isActive = true
      animateProfilePanel(mProfilesView, 0, animationTo)

    } else {
      mDropDownButton.isActive = false
      animateProfilePanel(mProfilesView, animationTo, 0)

    }
  }

  /**
   * Expand/collapse profile panel with animation
   */
  private fun animateProfilePanel(profileView: RecyclerView, from: Int, to: Int) {
    val animator = ValueAnimator.ofInt(from, to).setDuration(600)
    animator.addUpdateListener { valueAnimator ->
      val height = valueAnimator.animatedValue as Int
      // Writing the height and requesting layout on every frame is what resizes the panel; the
      // animator on its own only produces numbers.
      profileView.layoutParams.height = height
      profileView.requestLayout()
    }

    val animatorSet = AnimatorSet()
    animatorSet.play(animator)
    animatorSet.interpolator = AccelerateDecelerateInterpolator()
    animatorSet.start()
  }


}
