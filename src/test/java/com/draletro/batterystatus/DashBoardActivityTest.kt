/*
 * Tests the dashboard screen. It covers the battery text, reveal animation and ring for a sticky
 * battery, and the charging card pulse and gradient animator as charging starts and stops. It also
 * checks each card's target screen, the battery details and running apps those screens list, the
 * permission request with its refusal toast, and the delayed interstitial load. Frames are paused
 * so each animation moves only with runFor, and screens opened from a card are built from the
 * intent the dashboard started.
 */
package com.draletro.batterystatus

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.BatteryManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.draletro.batterystatus.activity.AlertActivity
import com.draletro.batterystatus.activity.BatteryInfoActivity
import com.draletro.batterystatus.activity.ChargingActivity
import com.draletro.batterystatus.activity.DashBoardActivity
import com.draletro.batterystatus.activity.RunningAppActivity
import android.app.ActivityManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashBoardActivityTest {

    /** Animations then advance only with the clock that each test moves. */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * Takes the dashboard through setup to a resumed, visible screen that has already read any
     * battery sent before.
     */
    private fun startDashboard(): DashBoardActivity =
        Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()

    @Test
    fun showsTheBatteryRevealsTheContentAndFillsTheRing() {
        // Level 3 of scale 5 gives 60, shown without a percent sign; 312 tenths give 31.2 C /
        // 88.16 F; a full status shows as Full.
        sendBattery(level = 3, scale = 5, status = BatteryManager.BATTERY_STATUS_FULL, temperature = 312)
        val dashboard = startDashboard()
        val binding = dashboard.binding!!
        // Content starts hidden and, within 3000 ms, is shown with the bottom container slid back
        // to rest.
        assertEquals(View.INVISIBLE, binding.contentContainer.visibility)
        runFor(3000)
        assertEquals("60", binding.batteryPercentText.text.toString())
        assertEquals(" 31.2 C / 88.16 F", binding.temperatureText.text.toString())
        assertEquals("Full", binding.chargingStatusText.text.toString())
        assertEquals(View.VISIBLE, binding.contentContainer.visibility)
        assertEquals(0f, binding.bottomContainer.translationY)
        assertEquals(60, dashboard.circularProgressBar!!.progress)
    }

    @Test
    fun chargingPulsesTheCardAndAnimatesTheGradientUnpluggingResetsThem() {
        val controller = Robolectric.buildActivity(DashBoardActivity::class.java).setup()
        val dashboard = controller.get()
        val card = dashboard.binding!!.chargingCard
        val gradient = dashboard.findViewById<View>(R.id.charging_relative_layout).background as GradientDrawable
        val restingColors = gradient.colors!!.toList()
        // Charging arrives after the screen is up, so it reacts to a live broadcast.
        sendBattery(level = 50, status = BatteryManager.BATTERY_STATUS_CHARGING)
        // The card shrinks within 100 ms and is back to full size by 600 ms, while the gradient
        // animator keeps running.
        runFor(100)
        assertTrue(card.scaleX < 1f)
        runFor(500)
        assertEquals(1f, card.scaleX)
        assertTrue(dashboard.animator!!.isRunning)
        assertNotEquals(restingColors, gradient.colors!!.toList())
        sendBattery(level = 51, status = BatteryManager.BATTERY_STATUS_CHARGING)
        runFor(10)
        // A second charging update must not add another update listener to the same animator.
        assertEquals(1, updateListeners(dashboard.animator!!))
        controller.pause()
        assertFalse(dashboard.animator!!.isRunning)
        controller.resume()
        runFor(10)
        assertTrue(dashboard.animator!!.isRunning)

        // Unplugging pulses the card again, back to full size by 1600 ms in all, then stops the
        // animator and shows Disconnected.
        sendBattery(level = 50, status = BatteryManager.BATTERY_STATUS_DISCHARGING)
        runFor(100)
        assertTrue(card.scaleX < 1f)
        runFor(1500)
        assertEquals(1f, card.scaleX)
        assertFalse(dashboard.animator!!.isRunning)
        assertEquals("Disconnected", dashboard.binding!!.chargingStatusText.text.toString())
    }

    @Test
    fun eachCardOpensItsScreen() {
        val dashboard = startDashboard()
        val binding = dashboard.binding!!
        val cards = listOf(
            binding.runningAppCard to RunningAppActivity::class.java,
            binding.batteryInfoCard to BatteryInfoActivity::class.java,
            binding.alertCard to AlertActivity::class.java,
            binding.chargingCard to ChargingActivity::class.java
        )
        // Each click must start exactly that card's screen; nextStartedActivity takes one started
        // intent per call, in order.
        for ((card, screen) in cards) {
            card.performClick()
            assertEquals(screen.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun batteryInfoCardShowsTheBatteryDetails() {
        // AC power shows as Plugged: AC; health, technology and voltage come from the fixed extras
        // of sendBattery.
        sendBattery(level = 45, status = BatteryManager.BATTERY_STATUS_CHARGING,
            plugged = BatteryManager.BATTERY_PLUGGED_AC, temperature = 312)
        val dashboard = startDashboard()
        dashboard.binding!!.batteryInfoCard.performClick()
        val info = Robolectric.buildActivity(BatteryInfoActivity::class.java, shadowOf(dashboard).nextStartedActivity)
            .setup().get()
        assertEquals(
            "Level: 45%\nStatus: Charging\nHealth: Good\nPlugged: AC\nTechnology: Li-ion\nVoltage: 4200 mV\n" +
                "Temperature: 31.2 C / 88.16 F",
            info.findViewById<TextView>(R.id.battery_info_text).text.toString()
        )
    }

    @Test
    fun runningAppsCardListsTheRunningApps() {
        val app = RuntimeEnvironment.getApplication()
        // The app's own package is listed by its label, Battery Status, and an unknown package by
        // its name.
        val processes = listOf(app.packageName, "com.example.unknown").map {
            ActivityManager.RunningAppProcessInfo(it, 1, null)
        }
        // Set on the shadow activity manager before any screen is built.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(processes)
        val dashboard = startDashboard()
        dashboard.binding!!.runningAppCard.performClick()
        val screen = Robolectric.buildActivity(RunningAppActivity::class.java, shadowOf(dashboard).nextStartedActivity)
            .setup().get()
        val list = screen.findViewById<ListView>(R.id.running_app_list)
        assertEquals(listOf("Battery Status", "com.example.unknown"),
            (0 until list.adapter.count).map { list.adapter.getItem(it) })
    }

    @Test
    fun asksForItsPermissionsAndToastsWhenRefused() {
        val dashboard = startDashboard()
        // The dashboard requests its permissions during setup with its own request code.
        val request = shadowOf(dashboard).lastRequestedPermission
        assertEquals(dashboard.requestCode, request.requestCode)
        assertEquals(listOf(Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.WAKE_LOCK), request.requestedPermissions.toList())
        // An empty result, as sent when a request is cancelled, must not throw; refusing both then
        // brings the Permission Required toast.
        dashboard.onRequestPermissionsResult(request.requestCode, arrayOf(), intArrayOf())
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("Permission Required", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loadsTheInterstitialTenSecondsAfterOpening() {
        val dashboard = startDashboard()
        // No interstitial exists at 9000 ms and one does at 10000 ms; the ad SDK here answers its
        // load with No fill, which the dashboard logs under its tag.
        runFor(9000)
        assertEquals(null, dashboard.interstitialAd)
        runFor(1000)
        assertNotNull(dashboard.interstitialAd)
        assertTrue(ShadowLog.getLogsForTag(dashboard.tag).any { it.msg.contains("No fill") })
    }
}
