/*
 * Each run animates the dashboard's charging card back to scale 1 over 200 ms. With no binding or
 * card, the safe calls make it do nothing.
 */
package app.battery.status.listener

import com.draletro.batterystatus.activity.DashBoardActivity

/**
 * End action of the charging card's shrink: the card grows back to full size, which makes the
 * pulse. It serves the shrink on "Connected" and, as ScaleDownAction, the one on "Disconnected".
 */
class ConnectedScaleAction(private val activity: DashBoardActivity) : Runnable {
    override fun run() {
        activity.binding?.chargingCard?.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(200)
    }
}

typealias ScaleDownAction = ConnectedScaleAction
