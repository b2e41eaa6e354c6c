/*
 * Draws an image and erases a transparent rounded-rectangle or circular hole in it. The setters
 * store the shape and request a redraw, and onDraw() cuts the hole after the image has been drawn.
 */
package com.talrario.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

class OverlayWithHoleImageView: AppCompatImageView
{
	private var roundRect: RectF? = null
	private var circleCenter: Point? = null
	// Shared by both shapes, so whichever setter ran last decides the corner or circle radius.
	private var radius: Int = 0

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
	{
		// A software layer lets the CLEAR mode erase this view's own pixels to transparency.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null)
	}

	fun setRoundRect(rect: RectF, radius: Int)
	{
		this.roundRect = rect
		this.radius = radius
		postInvalidate()
	}

	fun setCircle(center: Point, radius: Int)
	{
		this.circleCenter = center
		this.radius = radius
		postInvalidate()
	}

	override fun onDraw(canvas: Canvas)
	{
		super.onDraw(canvas)

		// A set rectangle wins; the circle is drawn only when no rectangle has been set.
		if (roundRect != null)
		{
			val paint = Paint(Paint.ANTI_ALIAS_FLAG)
			paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
			canvas.drawRoundRect(roundRect!!, radius.toFloat(), radius.toFloat(), paint)
		}
		else if (circleCenter != null)
		{
			val paint = Paint(Paint.ANTI_ALIAS_FLAG)
			paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
			canvas.drawCircle(circleCenter!!.x.toFloat(), circleCenter!!.y.toFloat(), radius.toFloat(), paint)
		}
	}
}
