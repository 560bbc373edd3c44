/*
 * On every frame, rebuilds the drawable's three colours from the animator's fraction, each sliding
 * toward a neighbour's start colour. At fraction 1 the order start, mid, end has become end,
 * start, mid, and at 0.5 each colour is the halfway blend.
 */
package app.battery.status.listener

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.drawable.GradientDrawable

/**
 * Moves the gradient's three colours into one another as the animator runs.
 */
class GradientUpdateListener(
    private val evaluator: ArgbEvaluator,
    private val startColor: Int,
    private val midColor: Int,
    private val endColor: Int,
    private val drawable: GradientDrawable
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val fraction = animation.animatedFraction
        drawable.colors = intArrayOf(
            evaluator.evaluate(fraction, startColor, endColor) as Int,
            evaluator.evaluate(fraction, midColor, startColor) as Int,
            evaluator.evaluate(fraction, endColor, midColor) as Int
        )
    }
}
