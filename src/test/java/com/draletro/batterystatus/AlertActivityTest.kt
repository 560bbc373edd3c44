/*
 * Runs AlertActivity under Robolectric against the real settings file and checks the behaviour it
 * must keep. That covers restoring and storing the switches and the limit, refusing sound and
 * vibration while the alert is off, and showing the limit dialog instead of starting the service
 * once the level reaches the limit. It also covers starting BatteryService only when it is not
 * already running, and choosing or copying a ring tone. Each test stores values and a battery
 * state before building the activity, because the activity reads stored values as it starts.
 */
package com.draletro.batterystatus

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.BatteryManager
import android.provider.OpenableColumns
import android.widget.TextView
import app.battery.status.utils.DataProcessor
import com.draletro.batterystatus.activity.AlertActivity
import com.draletro.batterystatus.receiver.BatteryService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AlertActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Same "relosurvey_prefs" file the activity uses. Ints are written straight to
     * SharedPreferences because DataProcessor offers no putInt.
     */
    private val settings = DataProcessor(app)

    private fun startAlert(): AlertActivity =
        Robolectric.buildActivity(AlertActivity::class.java).setup().get()

    @Test
    fun restoresAndStoresTheSettings() {
        settings.putBoolean("charging_alert", false)
        settings.putBoolean("vibration_enable", true)
        // A stored limit of 0 must show as 100, the same rule the service applies.
        app.getSharedPreferences("relosurvey_prefs", Context.MODE_PRIVATE).edit().putInt("charging_limit", 0).apply()
        val binding = startAlert().binding
        assertFalse(binding.charginAlertSwitch.isChecked)
        assertTrue(binding.vibrationSwitch.isChecked)
        // No ringtone_enable or ringtone_name is stored, so the switch is off and the label shows
        // Default.
        assertFalse(binding.chargingAlertRingtoneSwitch.isChecked)
        assertEquals("100", binding.limitEdt.text.toString())
        assertEquals("Default", binding.setRingtoneTv.text.toString())

        // Typing alone stores the limit as an int, with no save step.
        binding.limitEdt.setText("80")
        binding.charginAlertSwitch.isChecked = true
        // The sound switch is accepted here because the alert switch was turned on first.
        binding.chargingAlertRingtoneSwitch.isChecked = true
        assertEquals(80, settings.getInt("charging_limit"))
        assertEquals(true, settings.getBoolean("charging_alert"))
        assertEquals(true, settings.getBoolean("ringtone_enable"))
    }

    @Test
    fun ringtoneAndVibrationRefuseWhileTheAlertIsOff() {
        val binding = startAlert().binding
        // Nothing is stored for charging_alert, so the alert is off. Both switches snap back to
        // off, a toast asks for the alert, and neither setting is written.
        binding.chargingAlertRingtoneSwitch.isChecked = true
        assertFalse(binding.chargingAlertRingtoneSwitch.isChecked)
        binding.vibrationSwitch.isChecked = true
        assertFalse(binding.vibrationSwitch.isChecked)
        assertEquals("Please turn on charging alert", ShadowToast.getTextOfLatestToast())
        assertNull(settings.getBoolean("ringtone_enable"))
        assertNull(settings.getBoolean("vibration_enable"))
    }

    @Test
    fun atTheLimitShowsTheDialogAndOkDismissesIt() {
        settings.putBoolean("charging_alert", true)
        app.getSharedPreferences("relosurvey_prefs", Context.MODE_PRIVATE).edit().putInt("charging_limit", 80).apply()
        // Level 85 against limit 80 with the alert on: the activity must show the dialog rather
        // than start the service.
        sendBattery(level = 85, status = BatteryManager.BATTERY_STATUS_CHARGING)
        val alert = startAlert()
        runFor(100)
        assertTrue(alert.alertDialog.isShowing)
        assertEquals("Battery has reached your limit",
            alert.alertDialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // OK must hide the dialog, and no service start may have happened at any point.
        alert.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runFor(100)
        assertFalse(alert.alertDialog.isShowing)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun belowTheLimitStartsTheServiceAndAlertOffStopsIt() {
        app.getSharedPreferences("relosurvey_prefs", Context.MODE_PRIVATE).edit().putInt("charging_limit", 80).apply()
        // 50 is below 80, so switching the alert on must start BatteryService; switching it off
        // must stop it and store false.
        sendBattery(level = 50, status = BatteryManager.BATTERY_STATUS_CHARGING)
        val binding = startAlert().binding
        binding.charginAlertSwitch.isChecked = true
        runFor(100)
        assertEquals(BatteryService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        binding.charginAlertSwitch.isChecked = false
        assertEquals(BatteryService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(false, settings.getBoolean("charging_alert"))
    }

    @Test
    fun aRunningServiceIsNotStartedAgain() {
        app.getSharedPreferences("relosurvey_prefs", Context.MODE_PRIVATE).edit().putInt("charging_limit", 80).apply()
        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app, BatteryService::class.java)
        // The shadow reports BatteryService as running, matched by class name, so turning the
        // alert on must not start a second one.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
        sendBattery(level = 50, status = BatteryManager.BATTERY_STATUS_CHARGING)
        startAlert().binding.charginAlertSwitch.isChecked = true
        runFor(100)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun choosesTheDefaultToneOrCopiesAPickedOne() {
        val alert = startAlert()
        alert.binding.setRingtoneTv.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val clicks = shadowOf(menu).onMenuItemClickListener
        // Menu item 0 stores the literal Default as the tone path.
        clicks.onMenuItemClick(menu.menu.getItem(0))
        assertEquals("Default", settings.getString("ringtone_filepath"))

        clicks.onMenuItemClick(menu.menu.getItem(1))
        val request = shadowOf(alert).lastRequestedPermission
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0])
        // Empty results, as from a cancelled request, produce the Permission Required toast.
        alert.onRequestPermissionsResult(request.requestCode, arrayOf(), intArrayOf())
        assertEquals("Permission Required", ShadowToast.getTextOfLatestToast())
        alert.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // After the grant, the activity starts the ring tone picker for a result.
        val picker = shadowOf(alert).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)

        val tone = Uri.parse("content://com.example.tones/tone/7")
        val cursor = RoboCursor()
        cursor.setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
        cursor.setResults(arrayOf(arrayOf<Any>("Chime")))
        shadowOf(alert.contentResolver).setCursor(tone, cursor)
        shadowOf(alert.contentResolver).registerInputStream(tone, ByteArrayInputStream("tone bytes".toByteArray()))
        val pick = { uri: Uri -> shadowOf(alert).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri)) }
        pick(tone)

        // The picked tone is copied byte for byte into the app's Audio folder under its display
        // name plus .mp3. That file's path, not the URI, is what gets stored.
        val copy = File(alert.getExternalFilesDir("Audio"), "Chime.mp3")
        assertEquals("tone bytes", copy.readText())
        assertEquals(copy.path, settings.getString("ringtone_filepath"))
        assertEquals("Chime", settings.getString("ringtone_name"))
        assertEquals("Chime", alert.binding.setRingtoneTv.text.toString())

        // The picker's default item is a settings URI, whose rows carry no display name.
        val alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val setting = RoboCursor()
        setting.setColumnNames(listOf("_id", "name", "value"))
        setting.setResults(arrayOf(arrayOf<Any>(1, "alarm_alert", tone.toString())))
        shadowOf(alert.contentResolver).setCursor(alarm, setting)
        shadowOf(alert.contentResolver).registerInputStream(alarm, ByteArrayInputStream("alarm bytes".toByteArray()))
        pick(alarm)
        // For such a tone the stored name is digits only, and the copied bytes still come from the
        // picked URI.
        assertTrue(settings.getString("ringtone_name")!!.all { it.isDigit() })
        assertEquals("alarm bytes", File(settings.getString("ringtone_filepath")!!).readText())
    }
}
