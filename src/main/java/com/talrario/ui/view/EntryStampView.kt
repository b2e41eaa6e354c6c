/*
 * Displays an entry stamp's date and sets the stamp's indicator icon, opacity and flag greyscale
 * from its type, its future status and whether it lies beyond the calculation period.
 */
package com.talrario.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.talrario.R
import com.talrario.data.entity.StampType
import com.talrario.databinding.EntryStampBinding

class EntryStampView @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr)
{
	val binding = EntryStampBinding.inflate(LayoutInflater.from(context), this, true)
	var date: String = ""

	val entryDate = binding.entryDate

	/**
	 * date defaults to the stored date field. AUTO wins over isFuture and only reveals the
	 * indicator, keeping the alpha and icon left by the previous call; the last branch restores
	 * the autostamp icon while hiding it, so an AUTO call after it shows that icon.
	 */
	fun update(date: String = this.date, stampType: StampType? = null, isFuture: Boolean, isBeyondCalculationPeriod: Boolean)
	{
		binding.entryDate.text = date

		if (stampType == StampType.AUTO)
		{
			binding.stampIndicator.visibility = View.VISIBLE
		}
		else if(isFuture)
		{
			binding.entryDate.alpha = 0.6f
			binding.stampFlag.alpha = 0.6f
			binding.stampIndicator.setImageResource(R.drawable.ic_future_24dp)
			binding.stampIndicator.alpha = 0.6f
			binding.stampIndicator.visibility = View.VISIBLE
		}
		else
		{
			binding.entryDate.alpha = 1f
			binding.stampFlag.alpha = 1f
			binding.stampIndicator.visibility = View.INVISIBLE
			binding.stampIndicator.alpha = 1f
			binding.stampIndicator.setImageResource(R.drawable.ic_autostamp_black_24dp)
		}

		binding.stampFlag.grayscale(isBeyondCalculationPeriod)
	}
}
