/*
 * Cancels the activity's animator and sets the card's scale to 1 at once, with no animation. A
 * null animator or binding skips that step.
 */
package app.battery.status.listener

import com.draletro.batterystatus.activity.DashBoardActivity

/**
 * Runs a second after "Disconnected": stops the charging gradient and puts the card back at full
 * size.
 */
class ResetScaleTask(private val activity: DashBoardActivity) : Runnable {
    override fun run() {
        activity.animator?.cancel()
        activity.binding?.chargingCard?.scaleX = 1f
        activity.binding?.chargingCard?.scaleY = 1f
    }
}
