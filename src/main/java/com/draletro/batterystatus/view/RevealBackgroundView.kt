/*
 * Drives its state from startFromLocation. State 1 is set at once, and a 400 ms animator grows the
 * radius, invalidating on every frame; its end sets state 2. Each change redraws and is reported
 * to the one registered listener, which a later set replaces.
 */
package com.draletro.batterystatus.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.hypot

/**
 * Background that reveals itself as a circle in the fill colour growing from a start location.
 * State 0: not started, nothing drawn. State 1: filling. State 2: finished, the whole view filled.
 */
class RevealBackgroundView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnStateChangeListener {
        fun onStateChange(state: Int)
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var state = 0
    private var startX = 0
    private var startY = 0
    private var radius = 0f
    private var onStateChangeListener: OnStateChangeListener? = null

    fun setFillPaintColor(color: Int) {
        fillPaint.color = color
    }

    fun setOnStateChangeListener(listener: OnStateChangeListener) {
        onStateChangeListener = listener
    }

    fun startFromLocation(location: IntArray) {
        startX = location[0]
        startY = location[1]
        changeState(1)
        // The diagonal is the longest distance inside the view, so the circle covers the view from
        // any start point; a 1080 x 1920 view gives about 2203. Before layout, width and height
        // are 0, so the radius stays 0 and the view only fills at state 2.
        val animator = ValueAnimator.ofFloat(0f, hypot(width.toFloat(), height.toFloat()))
        animator.duration = 400
        animator.addUpdateListener {
            radius = it.animatedValue as Float
            invalidate()
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                changeState(2)
            }
        })
        animator.start()
    }

    fun changeState(state: Int) {
        this.state = state
        invalidate()
        onStateChangeListener?.onStateChange(state)
    }

    override fun onDraw(canvas: Canvas) {
        when (state) {
            // State 0, or any other value, draws nothing.
            1 -> canvas.drawCircle(startX.toFloat(), startY.toFloat(), radius, fillPaint)
            2 -> canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fillPaint)
        }
    }
}
