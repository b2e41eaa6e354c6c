package com.talrario.ui.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.talrario.R

/**
 * The dashboard's horseshoe: a ring open at the bottom that fills to currentValue out of endValue,
 * followed by invalidValue in a paler shade. The fill is animated and every value on the way is
 * passed to the OnCircleAnimationListener.
 */
class ProgressCircleView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr)
{
	var currentValue = 0
	var invalidValue = 0
	var endValue = 0

	private var endAngle = 0f
	private var animatedAngle = 0f
	private var animator: ValueAnimator? = null
	private var listener: OnCircleAnimationListener? = null

	private val strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics)
	private val trackPaint = ringPaint(ContextCompat.getColor(context, R.color.gray))
	private val valuePaint = ringPaint(ContextCompat.getColor(context, R.color.colorPrimary))
	private val invalidPaint = ringPaint(ContextCompat.getColor(context, R.color.colorPrimary)).apply { alpha = 96 }
	private val oval = RectF()

	fun setOnCircleAnimationListener(listener: OnCircleAnimationListener)
	{
		this.listener = listener
	}

	/**
	 * The angle the fill ends at: e.g. 45 out of 90 gives half of the 270-degree horseshoe.
	 */
	fun setEndAngle()
	{
		endAngle = angleOf(currentValue)
	}

	/**
	 * Fills the ring from empty to the end angle, counting from 0 up to currentValue.
	 */
	fun showAnimation()
	{
		animator?.cancel()
		animator = ValueAnimator.ofInt(0, currentValue).apply {
			duration = ANIMATION_DURATION
			addUpdateListener {
				val value = it.animatedValue as Int
				animatedAngle = if (currentValue > 0) endAngle * value / currentValue else 0f
				listener?.onCircleAnimation(value.toString())
				invalidate()
			}
			start()
		}
	}

	override fun onDraw(canvas: Canvas)
	{
		super.onDraw(canvas)
		val inset = strokeWidth / 2
		oval.set(inset, inset, width - inset, height - inset)
		canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, trackPaint)
		canvas.drawArc(oval, START_ANGLE, animatedAngle, false, valuePaint)
		if (invalidValue > 0)
		{
			canvas.drawArc(oval, START_ANGLE + animatedAngle, angleOf(invalidValue), false, invalidPaint)
		}
	}

	private fun angleOf(value: Int): Float =
		if (endValue > 0) SWEEP_ANGLE * value.coerceIn(0, endValue) / endValue else 0f

	private fun ringPaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		strokeWidth = this@ProgressCircleView.strokeWidth
		strokeCap = Paint.Cap.ROUND
		this.color = color
	}

	companion object
	{
		// The opening is at the bottom: the ring starts bottom left and runs 270 degrees clockwise.
		private const val START_ANGLE = 135f
		private const val SWEEP_ANGLE = 270f
		private const val ANIMATION_DURATION = 1000L
	}
}
