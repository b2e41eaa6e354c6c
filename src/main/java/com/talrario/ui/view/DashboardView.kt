/*
 * Shows a day count: update() feeds it to the horseshoe view and its labels, and the horseshoe
 * calls onCircleAnimation() with each animated value, which rewrites those same labels.
 * animateControlDate() formats the epoch-day control date read from Prefs, which is injected via
 * Koin, and can pulse its container with a scale animation.
 */
package com.talrario.ui.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.talrario.R
import com.talrario.data.Prefs
import com.talrario.databinding.DashboardBinding

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class DashboardView  @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), KoinComponent, OnCircleAnimationListener
{
	private val binding = DashboardBinding.inflate(LayoutInflater.from(context), this, true)
	private val prefs: Prefs by inject()

	val controlDate: LinearLayout = binding.controlDate

	init
	{
		// Registers this view to receive the values the horseshoe reports, which are handled in
		// onCircleAnimation().
		binding.horseshoe.setOnCircleAnimationListener(this)
	}

	fun update(authorizedDays: Long, explanationMessage: String)
	{
		// A negative count is treated as unknown: the gauge is hidden and "??" is shown instead of
		// a number.
		if (authorizedDays >= 0)
		{
			binding.horseshoe.currentValue = authorizedDays.toInt()
			// The range is fixed at 0 to 90 on every call, and these fields are set before
			// setEndAngle() and showAnimation() are invoked.
			binding.horseshoe.invalidValue = 0
			binding.horseshoe.endValue = 90
			binding.horseshoe.setEndAngle()
			binding.horseshoe.showAnimation()
			binding.horseshoe.visibility = View.VISIBLE

			binding.authorizedDays.text = "$authorizedDays"
			// Keeps the second space-separated word of the plural string, so the resource must
			// read like "5 days" (giving "days"); otherwise index 1 is out of range.
			val daysString = resources.getQuantityString(R.plurals.day_string, authorizedDays.toInt(), authorizedDays).split(" ")
			binding.daysLabel.text = daysString[1]

			binding.explanationLabel.text = explanationMessage
			if (explanationMessage != "")
			{
				binding.explanationLabel.visibility = View.VISIBLE
			}
			else
			{
				binding.explanationLabel.visibility = View.GONE
			}
		}
		else
		{
			binding.horseshoe.visibility = View.INVISIBLE

			binding.authorizedDays.text = "??"

			// Only the text changes here; the label keeps whatever visibility an earlier call gave
			// it.
			binding.explanationLabel.text = explanationMessage
		}
	}

	override fun onCircleAnimation(currentAnimationValue: String)
	{
		binding.authorizedDays.text = currentAnimationValue

		// The value must parse as an integer, otherwise toInt() throws; it picks the plural form
		// and fills in the number.
		val daysString = resources.getQuantityString(
			R.plurals.day_string,
			currentAnimationValue.toInt(),
			currentAnimationValue.toInt()
		).split(" ")
		// Unlike update(), this path uppercases the word, so during the animation "days" shows as
		// "DAYS".
		binding.daysLabel.text = daysString[1].uppercase()
	}

	fun animateControlDate(animate: Boolean = true)
	{
		// The icon shows only for a control date strictly after today; a control date of today
		// hides it.
		if (LocalDate.ofEpochDay(prefs.controlDate).isAfter(LocalDate.now()))
		{
			binding.controlDateImage.visibility = View.VISIBLE
		}
		else
		{
			binding.controlDateImage.visibility = View.GONE
		}

		val dateString = LocalDate.ofEpochDay(prefs.controlDate).format(DateTimeFormatter.ofPattern(resources.getString(R.string.date_pattern_no_ending)))
		if (prefs.futureTripsSwitch)
		{
			val spannableString = SpannableString(dateString)
			spannableString.setSpan(UnderlineSpan(), 0, dateString.length, 0)
			binding.controlDateText.text = spannableString
		}
		else
		{
			binding.controlDateText.text = dateString
		}

		if (animate)
		{
			val animatorSet = AnimatorSet()
			val animationUp = ObjectAnimator.ofPropertyValuesHolder(
				binding.controlDate,
				PropertyValuesHolder.ofFloat("scaleX", 1.2f),
				PropertyValuesHolder.ofFloat("scaleY", 1.2f)
			)
			animationUp.duration = 500
			val animationDown = ObjectAnimator.ofPropertyValuesHolder(
				binding.controlDate,
				PropertyValuesHolder.ofFloat("scaleX", 1f),
				PropertyValuesHolder.ofFloat("scaleY", 1f)
			)
			animationDown.duration = 500
			// Sequential play makes the container grow to 1.2 times its size over 500 ms and then
			// return to normal over another 500 ms, one second in total.
			animatorSet.playSequentially(animationUp, animationDown)
			animatorSet.start()
		}
	}
}
