/*
 * Only calls finish() on the charging screen; any delay comes from where it is posted.
 */
package app.charging.ui.tasks

import com.draletro.batterystatus.activity.ChargingActivity

/**
 * Posted a second after "Disconnected": closes the charging screen.
 */
class ActivityDelayTask(private val activity: ChargingActivity) : Runnable {
    override fun run() {
        activity.finish()
    }
}
