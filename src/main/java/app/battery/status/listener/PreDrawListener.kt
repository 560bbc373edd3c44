/*
 * Waits for the dashboard's first pre-draw, when the view has its size, to start the reveal, then
 * unregisters so the reveal starts once.
 */
package app.battery.status.listener

import android.view.ViewTreeObserver
import com.draletro.batterystatus.activity.DashBoardActivity

/**
 * On the dashboard's first pre-draw, removes itself and starts the reveal from the given x, y.
 */
class PreDrawListener(
    private val activity: DashBoardActivity,
    private val startLocation: IntArray
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        // Returning true lets the frame draw. With no binding yet, the listener stays registered
        // and tries again on the next frame.
        val revealBackground = activity.binding?.revealBackground ?: return true
        revealBackground.viewTreeObserver.removeOnPreDrawListener(this)
        revealBackground.startFromLocation(startLocation)
        return true
    }
}
