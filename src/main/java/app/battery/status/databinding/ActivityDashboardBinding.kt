// The class that data binding generates from layout/activity_dashboard.xml: one field per view
// with an id.
package app.battery.status.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.draletro.batterystatus.R
import com.draletro.batterystatus.view.RevealBackgroundView

/**
 * Fields are filled once from the given root. Every id must exist there as the declared view type,
 * or construction throws.
 */
class ActivityDashboardBinding(root: View) : ViewDataBinding() {
    /**
     * PreDrawListener starts the reveal on this view at the dashboard's first pre-draw, when it
     * has been laid out and has a size.
     */
    val revealBackground: RevealBackgroundView = root.findViewById(R.id.reveal_background)
    val contentContainer: LinearLayout = root.findViewById(R.id.content_container)
    val headerImage: ImageView = root.findViewById(R.id.header_image)
    val headerTitle: TextView = root.findViewById(R.id.header_title)
    val bottomContainer: LinearLayout = root.findViewById(R.id.bottom_container)
    val circularProgressbar: ProgressBar = root.findViewById(R.id.circularProgressbar)
    /**
     * These are plain text views. The binding declares no variables, so their text is set only
     * from code.
     */
    val batteryPercentText: TextView = root.findViewById(R.id.battery_percent_text)
    val temperatureText: TextView = root.findViewById(R.id.temperature_text)
    val chargingStatusText: TextView = root.findViewById(R.id.charging_status_text)
    val runningAppCard: TextView = root.findViewById(R.id.running_app_card)
    val batteryInfoCard: TextView = root.findViewById(R.id.battery_info_card)
    val alertCard: TextView = root.findViewById(R.id.alert_card)
    /**
     * ConnectedScaleAction animates this card back to scale 1 after each shrink, and
     * ResetScaleTask snaps it to scale 1 a second after disconnect.
     */
    val chargingCard: FrameLayout = root.findViewById(R.id.charging_card)
    val chargingLayout: FrameLayout = root.findViewById(R.id.charging_layout)
    val chargingRelativeLayout: RelativeLayout = root.findViewById(R.id.charging_relative_layout)
    val adContainer: FrameLayout = root.findViewById(R.id.ad_container)
}
