/*
 * Once the slide-in ends, raises the activity's pendingValue toward batteryLevel by one every 10
 * ms and copies each value to the ring. Going from 0 to 80 takes 80 steps, about 0.8 s.
 */
package app.battery.status.listener

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.draletro.batterystatus.activity.DashBoardActivity

/**
 * When the dashboard's bottom container has slid in, fills the ring a step at a time from
 * pendingValue up to batteryLevel on the activity's handler.
 */
class ConnectedAnimationListener(private val activity: DashBoardActivity) :
    AnimatorListenerAdapter(), Runnable {

    override fun onAnimationEnd(animation: Animator) {
        activity.handler.post(this)
    }

    override fun run() {
        // Stops by not posting itself again, so a level at or below pendingValue changes nothing.
        if (activity.pendingValue < activity.batteryLevel) {
            activity.pendingValue++
            activity.circularProgressBar?.progress = activity.pendingValue
            activity.handler.postDelayed(this, 10)
        }
    }
}
