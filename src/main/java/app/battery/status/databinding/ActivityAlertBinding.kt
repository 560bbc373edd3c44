// The class that data binding generates from layout/activity_alert.xml: one field per view with
// an id.
package app.battery.status.databinding

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.draletro.batterystatus.R

/**
 * Each field is looked up once, when the binding is built, and keeps pointing at that view inside
 * this root. The root must hold every id below as a view of the declared type, or the constructor
 * throws.
 */
class ActivityAlertBinding(root: View) : ViewDataBinding() {
    val alertTopBannerContainer: FrameLayout = root.findViewById(R.id.alert_top_banner_container)
    val charginAlertSwitch: Switch = root.findViewById(R.id.chargin_alert_switch)
    val ringtoneSwitchRow: FrameLayout = root.findViewById(R.id.ringtone_switch_row)
    val chargingAlertRingtoneSwitch: Switch = root.findViewById(R.id.charging_alert_ringtone_switch)
    val vibrationRow: FrameLayout = root.findViewById(R.id.vibration_row)
    val vibrationSwitch: Switch = root.findViewById(R.id.vibration_switch)
    val limitRow: LinearLayout = root.findViewById(R.id.limit_row)
    /**
     * AlertActivityTest reads the stored limit from this field, where a stored 0 shows as 100, and
     * types 80 into it to store the int 80.
     */
    val limitEdt: EditText = root.findViewById(R.id.limit_edt)
    val ringtoneRow: LinearLayout = root.findViewById(R.id.ringtone_row)
    val setRingtoneTv: TextView = root.findViewById(R.id.set_ringtone_tv)
    val alertBottomBannerContainer: FrameLayout = root.findViewById(R.id.alert_bottom_banner_container)
}
