/*
 * Applies the same display logic as the entry stamp, but for an exit date, and hides the flag
 * while the exit date is unfinished.
 */
package com.talrario.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.talrario.R
import com.talrario.data.entity.StampType
import com.talrario.databinding.ExitStampBinding

class ExitStampView @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr)
{
	val binding = ExitStampBinding.inflate(LayoutInflater.from(context), this, true)
	var date: String = ""

	val exitDate = binding.exitDate

	fun update(date: String = this.date, stampType: StampType? = null, isFuture: Boolean, isBeyondCalculationPeriod: Boolean)
	{
		binding.exitDate.text = date
		// The flag is hidden when the text equals the unfinished_date string resource; the
		// branches below change only its alpha, not this visibility.
		binding.stampFlag.visibility =  if (date == resources.getString(R.string.unfinished_date)) { View.INVISIBLE } else { View.VISIBLE }

		// AUTO takes precedence over isFuture and only reveals the indicator, so its alpha and
		// image stay as the previous update() left them.
		if (stampType == StampType.AUTO)
		{
			binding.stampIndicator.visibility = View.VISIBLE
		}
		else if(isFuture)
		{
			binding.exitDate.alpha = 0.6f
			binding.stampFlag.alpha = 0.6f
			binding.stampIndicator.setImageResource(R.drawable.ic_future_24dp)
			binding.stampIndicator.alpha = 0.6f
			binding.stampIndicator.visibility = View.VISIBLE
		}
		else
		{
			binding.exitDate.alpha = 1f
			binding.stampFlag.alpha = 1f
			binding.stampIndicator.visibility = View.INVISIBLE
			binding.stampIndicator.alpha = 1f
			binding.stampIndicator.setImageResource(R.drawable.ic_autostamp_black_24dp)
		}

		binding.stampFlag.grayscale(isBeyondCalculationPeriod)
	}
}
