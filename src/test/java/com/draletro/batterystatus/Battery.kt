/*
 * Helpers shared by the screen tests. sendBattery posts a sticky ACTION_BATTERY_CHANGED broadcast
 * that a screen reads as soon as it registers. runFor advances the main looper clock so that
 * posted work, broadcasts and animation frames happen. updateListeners reads an animator's
 * listener count by reflection. Tests send the battery first, build the screen, then call runFor
 * before asserting.
 */
package com.draletro.batterystatus

import android.animation.ValueAnimator
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Makes the sticky battery broadcast that the screens read, as the system would send it. */
fun sendBattery(level: Int, scale: Int = 100, status: Int, plugged: Int = 0, temperature: Int = 300) {
    RuntimeEnvironment.getApplication().sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_PRESENT, true)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, scale)
            .putExtra(BatteryManager.EXTRA_STATUS, status)
            .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
    )
}

/** Moves the clock on by [millis] in 10 ms steps, running what falls due, animation frames included. */
fun runFor(millis: Long) = repeat((millis / 10).toInt()) {
    // Only whole steps run, so runFor(25) advances 20 ms and runFor(5) advances nothing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
}

/** How many update listeners [animator] holds; the animator keeps them in a private list. */
fun updateListeners(animator: ValueAnimator) = ReflectionHelpers.getField<List<*>>(animator, "mUpdateListeners").size
