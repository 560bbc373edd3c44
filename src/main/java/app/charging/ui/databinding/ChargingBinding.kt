// The class that data binding generates from layout/activity_charging.xml: one field per view
// with an id.
package app.charging.ui.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.draletro.batterystatus.R

/**
 * Each field is looked up once from the given root. Every id must exist there as the declared view
 * type, or construction throws.
 */
class ChargingBinding(root: View) : ViewDataBinding() {
    val chargingLayout: LinearLayout = root.findViewById(R.id.charging_layout)
    val chargingTopBannerContainer: FrameLayout = root.findViewById(R.id.charging_top_banner_container)
    val chargingRelativeLayout: RelativeLayout = root.findViewById(R.id.charging_relative_layout)
    /**
     * ScaleEndAction finds this icon again by its id and grows it back to full size after each
     * shrink.
     */
    val chargingIcon: ImageView = root.findViewById(R.id.charging_icon)
    val pickupTitleTv: TextView = root.findViewById(R.id.pickup_title_tv)
    val circularProgressbar: ProgressBar = root.findViewById(R.id.circularProgressbar)
    /**
     * These are plain text views. The binding declares no variables, so their text is set only
     * from code.
     */
    val pickupCompleteCountTv: TextView = root.findViewById(R.id.pickupCompleteCount_tv)
    val pickupLevelTv: TextView = root.findViewById(R.id.pickup_level_tv)
    val pickupStatusTv: TextView = root.findViewById(R.id.pickup_status_tv)
    val pickupTotalTv: TextView = root.findViewById(R.id.pickup_total_tv)
    val chargingBottomBannerContainer: FrameLayout = root.findViewById(R.id.charging_bottom_banner_container)
}
