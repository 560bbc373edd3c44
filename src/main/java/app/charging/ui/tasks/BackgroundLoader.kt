/*
 * Moves count one step toward batteryPercent every 15 ms, up or down. From 40 to 43 the ring shows
 * 41, 42, 43, then the loop polls idly.
 */
package app.charging.ui.tasks

import com.draletro.batterystatus.activity.ChargingActivity

/**
 * Runs on its own thread until the charging screen is destroyed: steps count toward the battery
 * percent and shows it on the ring on the UI thread.
 */
class BackgroundLoader(private val activity: ChargingActivity) : Runnable {
    override fun run() {
        while (!activity.isDestroyed) {
            if (activity.count != activity.batteryPercent) {
                activity.count += if (activity.count < activity.batteryPercent) 1 else -1
                // Copied to a local so the UI thread shows this step's value, not a later one.
                val progress = activity.count
                activity.runOnUiThread { activity.circularProgressBar?.progress = progress }
            }
            Thread.sleep(15)
        }
    }
}
