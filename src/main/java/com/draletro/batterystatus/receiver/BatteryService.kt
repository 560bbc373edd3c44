/*
 * Runs as a foreground service that owns two receivers, registered in onCreate and unregistered in
 * onDestroy. One turns each battery broadcast into a percent and compares it with the stored
 * limit. The other ends the sound or the vibration on request. Settings are read on every
 * broadcast, so changes made while the service runs count from the next one.
 */
package com.draletro.batterystatus.receiver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import app.battery.status.utils.DataProcessor
import com.draletro.batterystatus.activity.DashBoardActivity

/**
 * The charging alert in the background. It watches the battery and, once the level reaches the
 * stored limit while "charging_alert" is on, plays the chosen tone and vibrates as the settings
 * say, until "stop_ringtone" / "stop_vibration" arrive or the service is stopped. Its notification
 * opens the dashboard with "stop_service", which stops it.
 */
class BatteryService : Service() {

    lateinit var dataProcessor: DataProcessor
    var mediaPlayer: MediaPlayer? = null
    var vibrator: Vibrator? = null
    /**
     * Only ever set to true here, so after the first alert, later broadcasts never start the sound
     * or vibration again.
     */
    var alarming = false

    val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            var level = 0
            if (rawlevel >= 0 && scale > 0) {
                level = rawlevel * 100 / scale
            }
            var chargingLimit = dataProcessor.getInt("charging_limit")
            // As on the alert screen, no limit or a limit of 0 means alert at full charge.
            if (chargingLimit == null || chargingLimit == 0) {
                chargingLimit = 100
            }
            // getBoolean returns null for a missing key, so only an explicit true counts. With a
            // limit of 80, a level of 85 starts the alert and 79 does not.
            if (!alarming && dataProcessor.getBoolean("charging_alert") == true && level >= chargingLimit) {
                alarming = true
                if (dataProcessor.getBoolean("ringtone_enable") == true) {
                    playRingtone()
                }
                if (dataProcessor.getBoolean("vibration_enable") == true) {
                    vibrate()
                }
            }
        }
    }

    val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Stopping the sound releases the player, and cancelling the vibrator leaves the sound
            // running. The alarming flag stays set either way.
            when (intent.action) {
                "stop_ringtone" -> stopRingtone()
                "stop_vibration" -> vibrator?.cancel()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The settings reader must exist before the battery receiver is registered, since that
        // receiver reads it.
        dataProcessor = DataProcessor(this)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val stopFilter = IntentFilter("stop_ringtone")
        stopFilter.addAction("stop_vibration")
        registerReceiver(stopReceiver, stopFilter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start. START_STICKY asks the system to recreate the service after it is
        // killed, and the intent is not read here, so a restart with a null intent behaves the
        // same.
        startForeground(NOTIFICATION_ID, buildNotification())
        return START_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(batteryReceiver)
        unregisterReceiver(stopReceiver)
        stopRingtone()
        vibrator?.cancel()
        super.onDestroy()
    }

    fun buildNotification(): Notification {
        val openDashboard = Intent(this, DashBoardActivity::class.java)
        openDashboard.putExtra("stop_service", true)
        // Request code 0 with FLAG_UPDATE_CURRENT means every build reuses one PendingIntent and
        // refreshes its extras.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, openDashboard,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id does not add a second one, so building on
            // each start adds nothing. Low importance keeps the notification silent.
            val channel = NotificationChannel(CHANNEL_ID, "Charging alert", NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        return builder
            .setSmallIcon(android.R.drawable.ic_lock_idle_charging)
            .setContentTitle("Charging alert is on")
            .setContentText("Tap to stop the alert")
            .setContentIntent(pendingIntent)
            .build()
    }

    fun playRingtone() {
        val path = dataProcessor.getString("ringtone_filepath")
        // "DNF" is what getString gives when nothing is stored. It, "Default" and an empty string
        // all fall back to the default alarm tone.
        val uri = if (path == null || path == "DNF" || path == "Default" || path.isEmpty()) {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        } else {
            Uri.parse(path)
        }
        try {
            val player = MediaPlayer()
            player.setDataSource(this, uri)
            // Loops until stopRingtone runs. On any failure the error is only printed, mediaPlayer
            // stays null, and because alarming is already set, nothing retries.
            player.isLooping = true
            player.prepare()
            player.start()
            mediaPlayer = player
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when no player exists; clearing the field makes a second call a no-op.
     */
    fun stopRingtone() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    fun vibrate() {
        // No initial wait, 800 ms on, 800 ms off. Repeat index 0 loops the whole pattern until the
        // vibrator is cancelled.
        val pattern = longArrayOf(0, 800, 800)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(pattern, 0)
        }
    }

    companion object {
        const val CHANNEL_ID = "charging_alert"
        /**
         * startForeground needs a non-zero id.
         */
        const val NOTIFICATION_ID = 1
    }
}
