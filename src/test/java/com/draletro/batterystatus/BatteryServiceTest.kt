/*
 * Checks the charging alert service end to end. The alert screen starts it, and battery broadcasts
 * at or above the stored limit make it loop a ringtone and vibrate. Stop broadcasts, or opening
 * the dashboard from its notification, end each part. Every test first writes the alert settings,
 * then builds the service from the intent the alert screen started, so the service sees the same
 * preferences and sticky battery as the app.
 */
package com.draletro.batterystatus

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.BatteryManager
import app.battery.status.utils.DataProcessor
import com.draletro.batterystatus.activity.AlertActivity
import com.draletro.batterystatus.activity.DashBoardActivity
import com.draletro.batterystatus.receiver.BatteryService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class BatteryServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val settings = DataProcessor(app)

    @Before
    fun alertOnWithALimitOf80() {
        settings.putBoolean("charging_alert", true)
        settings.putBoolean("ringtone_enable", true)
        settings.putBoolean("vibration_enable", true)
        // The limit goes straight into this named preferences file, not through settings.
        app.getSharedPreferences("relosurvey_prefs", Context.MODE_PRIVATE).edit().putInt("charging_limit", 80).apply()
    }

    /** Opens the alert screen below the limit, which starts the service, and runs what it started. */
    private fun startFromAlertScreen(): BatteryService {
        // Level 50 is below the limit of 80, so the service starts without sounding.
        sendBattery(level = 50, status = BatteryManager.BATTERY_STATUS_CHARGING)
        Robolectric.buildActivity(AlertActivity::class.java).setup()
        runFor(100)
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and started by hand.
        val started = shadowOf(app).nextStartedService
        return Robolectric.buildService(BatteryService::class.java, started).create().startCommand(0, 1).get()
    }

    /**
     * Registers the source with the shadow player as 1000 ms long with no preparation delay, so
     * the service can prepare and play it.
     */
    private fun playable(uri: Uri) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(1000, 0))

    @Test
    fun atTheLimitPlaysTheChosenToneAndVibratesUntilEachIsStopped() {
        val tone = "/storage/Audio/Chime.mp3"
        settings.putString("ringtone_filepath", tone)
        playable(Uri.parse(tone))
        val service = startFromAlertScreen()
        val vibrator = shadowOf(service.vibrator)
        assertNull(service.mediaPlayer)
        assertFalse(vibrator.isVibrating)

        // Reaching exactly 80 is enough to sound.
        sendBattery(level = 80, status = BatteryManager.BATTERY_STATUS_CHARGING)
        runFor(10)
        val player = service.mediaPlayer!!
        assertTrue(player.isPlaying && player.isLooping)
        assertEquals(DataSource.toDataSource(app, Uri.parse(tone)), shadowOf(player).dataSource)
        assertTrue(vibrator.isVibrating)

        // Each stop action ends only its own part: the tone stops while vibration goes on.
        app.sendBroadcast(Intent("stop_ringtone"))
        runFor(10)
        assertNull(service.mediaPlayer)
        assertTrue(vibrator.isVibrating)
        app.sendBroadcast(Intent("stop_vibration"))
        runFor(10)
        assertFalse(vibrator.isVibrating)

        // Once stopped, a further rise does not start the tone again.
        sendBattery(level = 81, status = BatteryManager.BATTERY_STATUS_CHARGING)
        runFor(10)
        assertNull(service.mediaPlayer)
    }

    @Test
    fun playsTheDefaultAlarmToneWhenNoneIsChosen() {
        val alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        playable(alarm)
        // "Default" makes the service fall back to the system default alarm tone.
        settings.putString("ringtone_filepath", "Default")
        settings.putBoolean("vibration_enable", false)
        val service = startFromAlertScreen()
        sendBattery(level = 90, status = BatteryManager.BATTERY_STATUS_CHARGING)
        runFor(10)
        assertEquals(DataSource.toDataSource(app, alarm), shadowOf(service.mediaPlayer).dataSource)
        assertFalse(shadowOf(service.vibrator).isVibrating)
    }

    @Test
    fun itsNotificationOpensTheDashboardWhichStopsIt() {
        playable(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        val service = startFromAlertScreen()
        sendBattery(level = 85, status = BatteryManager.BATTERY_STATUS_CHARGING)
        runFor(10)
        assertTrue(service.mediaPlayer!!.isPlaying)
        // Unwraps the foreground notification's pending intent to the intent it would launch, and
        // opens the dashboard with it.
        val open = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        Robolectric.buildActivity(DashBoardActivity::class.java, open).setup()
        runFor(10)
        assertNull(service.mediaPlayer)
        assertFalse(shadowOf(service.vibrator).isVibrating)
        // Opening the dashboard also stops the service and turns the alert setting off.
        assertEquals(BatteryService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(false, settings.getBoolean("charging_alert"))
    }
}
