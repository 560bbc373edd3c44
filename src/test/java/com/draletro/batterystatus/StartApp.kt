/*
 * Runs the app inside Robolectric for a chosen battery state. It prints the dashboard's percent,
 * temperature, status and ring after 3000 ms of looper time, enough for its reveal to finish.
 */
package com.draletro.batterystatus

import com.draletro.batterystatus.activity.DashBoardActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start, with Robolectric as its host: launches the dashboard with the battery given as
 * -Dbattery=level,scale,status,plugged,temperature and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // The default is level 45 of 100, charging (2), on AC (1), at 31.2 C; fewer than five
        // values or a non-number throws, and extra values are ignored.
        val (level, scale, status, plugged, temperature) =
            System.getProperty("battery", "45,100,2,1,312").split(",").map { it.trim().toInt() }
        sendBattery(level, scale, status, plugged, temperature)
        val dashboard = Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()
        runFor(3000)
        val binding = dashboard.binding!!
        println("Battery: ${binding.batteryPercentText.text}%")
        println("Temperature:${binding.temperatureText.text}")
        println("Status: ${binding.chargingStatusText.text}")
        println("Ring: ${dashboard.circularProgressBar?.progress}%")
    }
}
