package app.charging.ui.tasks

import android.view.View
import com.draletro.batterystatus.R
import com.draletro.batterystatus.activity.ChargingActivity

/**
 * End action of the charging icon's shrink: the icon grows back to full size.
 */
class ScaleEndAction(private val activity: ChargingActivity) : Runnable {
    override fun run() {
        activity.findViewById<View>(R.id.charging_icon).animate().scaleX(1f).scaleY(1f).setDuration(200)
    }
}
