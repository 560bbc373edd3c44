/*
 * Dismisses the activity's alertDialog field rather than the dialog passed in, so that field must
 * hold the shown dialog.
 */
package app.battery.status.listener

import android.content.DialogInterface
import com.draletro.batterystatus.activity.AlertActivity

/**
 * OK button of the "Battery has reached your limit" dialog: dismisses it.
 */
class AlertDismissListener(private val activity: AlertActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.alertDialog.dismiss()
    }
}
