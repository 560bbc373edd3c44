/*
 * Drives the charging screen through a charge and an unplug. For a charging battery it checks the
 * text, the ring and the gradient. It then checks that a repeated broadcast adds no second
 * animator listener and that pausing and resuming stop and restart the gradient. Last, unplugging
 * must pulse the icon and close the screen about a second later.
 */
package com.draletro.batterystatus

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.BatteryManager
import android.view.View
import android.widget.TextView
import com.draletro.batterystatus.activity.ChargingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ChargingActivityTest {

    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    @Test
    fun showsTheChargeInTheChargingLookAndClosesWhenUnplugged() {
        // Level 7 of scale 50 shows 14%; 312 tenths of a degree give 31.2 C, and 31.2 × 9/5 + 32 =
        // 88.16 F.
        sendBattery(level = 7, scale = 50, status = BatteryManager.BATTERY_STATUS_CHARGING, temperature = 312)
        val controller = Robolectric.buildActivity(ChargingActivity::class.java).setup()
        val screen = controller.get()
        val text = { id: Int -> screen.findViewById<TextView>(id) }
        val gradient = screen.findViewById<View>(R.id.charging_relative_layout).background as GradientDrawable
        val restingColors = gradient.colors!!.toList()
        runFor(300)
        assertEquals("14%", text(R.id.pickupCompleteCount_tv).text.toString())
        assertEquals(" 31.2 C / 88.16 F", text(R.id.pickup_total_tv).text.toString())
        assertEquals("Connected", text(R.id.pickup_status_tv).text.toString())
        assertEquals(Color.WHITE, text(R.id.pickup_title_tv).currentTextColor)
        assertEquals(R.drawable.circular_red, shadowOf(screen.circularProgressBar!!.progressDrawable).createdFromResId)
        assertNotEquals(restingColors, gradient.colors!!.toList())
        // Polls up to 100 times, each round giving 20 ms of real time and 10 ms of looper time,
        // until the ring reaches 14.
        for (wait in 1..100) {
            if (screen.circularProgressBar!!.progress == 14) break
            Thread.sleep(20)
            runFor(10)
        }
        assertEquals(14, screen.circularProgressBar!!.progress)
        val animator = ReflectionHelpers.getField<ValueAnimator>(screen, "gradientAnimator")
        sendBattery(level = 8, scale = 50, status = BatteryManager.BATTERY_STATUS_CHARGING)
        runFor(10)
        // A second charging update must reuse the animator without adding another update listener.
        assertEquals(1, updateListeners(animator))
        controller.pause()
        assertFalse(animator.isRunning)
        controller.resume()
        runFor(10)
        assertTrue(animator.isRunning)

        // The icon shrinks within 100 ms and is back to full size by 500 ms; the screen is still
        // open then and is finishing by 1100 ms.
        sendBattery(level = 7, scale = 50, status = BatteryManager.BATTERY_STATUS_DISCHARGING)
        runFor(100)
        val icon = screen.findViewById<View>(R.id.charging_icon)
        assertTrue(icon.scaleX < 1f)
        runFor(400)
        assertEquals(1f, icon.scaleX)
        assertFalse(screen.isFinishing)
        runFor(600)
        assertTrue(screen.isFinishing)
        controller.pause().stop().destroy()
    }
}
