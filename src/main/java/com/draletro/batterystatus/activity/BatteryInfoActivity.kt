/*
 * Shows one block of text describing the battery, rebuilt from every battery broadcast while the
 * screen is in front. onCreate finds the text view, onResume registers the receiver and onPause
 * unregisters it. As a result, the receiver never runs before the view is set or after the screen
 * leaves.
 */
package com.draletro.batterystatus.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.draletro.batterystatus.R

/**
 * The battery's details from the battery broadcast: level, status, health, plug source,
 * technology, voltage and temperature.
 */
class BatteryInfoActivity : AppCompatActivity() {

    lateinit var infoText: TextView

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state at
     * once and the text fills without waiting for a change.
     */
    val batteryReceiver = object : BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context, intent: Intent) {
            val rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            var level = 0
            // Missing extras read as -1 and leave the level at 0. Otherwise integer division
            // scales to a percent, so 45 of scale 50 gives 90 and 199 of 200 gives 99.
            if (rawlevel >= 0 && scale > 0) {
                level = rawlevel * 100 / scale
            }
            // A missing status reads as 0, which matches no case and shows Unknown.
            val status = when (intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0)) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "Charging"
                BatteryManager.BATTERY_STATUS_DISCHARGING -> "Discharging"
                BatteryManager.BATTERY_STATUS_FULL -> "Full"
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "Not Charging"
                else -> "Unknown"
            }
            val health = when (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)) {
                BatteryManager.BATTERY_HEALTH_GOOD -> "Good"
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Overheat"
                BatteryManager.BATTERY_HEALTH_DEAD -> "Dead"
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Over Voltage"
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "Failure"
                BatteryManager.BATTERY_HEALTH_COLD -> "Cold"
                else -> "Unknown"
            }
            // A missing extra gives -1, and 0 means on battery. Both, and any source not listed,
            // show as Unplugged.
            val plugged = when (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
                BatteryManager.BATTERY_PLUGGED_AC -> "AC"
                BatteryManager.BATTERY_PLUGGED_USB -> "USB"
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Wireless"
                else -> "Unplugged"
            }
            // Can be null, which the string template prints as the word null.
            val technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)
            val voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
            // The extra is in tenths of a degree Celsius. For example, 312 gives 31.2 C, and 31.2
            // * 9 / 5 + 32 = 88.16 F.
            val temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0).toFloat() / 10
            val fahrenheit = temperature * 9 / 5 + 32
            infoText.text = "Level: $level%\nStatus: $status\nHealth: $health\nPlugged: $plugged\n" +
                "Technology: $technology\nVoltage: $voltage mV\nTemperature: $temperature C / $fahrenheit F"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battery_info)
        window.statusBarColor = ContextCompat.getColor(this, R.color.royal_blue)
        infoText = findViewById(R.id.battery_info_text)
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(batteryReceiver)
    }
}
