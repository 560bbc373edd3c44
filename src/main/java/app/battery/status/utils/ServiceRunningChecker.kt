/*
 * Asks the ActivityManager for its running services and answers true when any entry's class name
 * equals the given class's name. The package is not compared.
 */
package app.battery.status.utils

import android.app.ActivityManager
import android.content.Context

/**
 * Tells whether a service of this app is running, from the ActivityManager.
 */
class ServiceRunningChecker(private val context: Context) {

    @Suppress("DEPRECATION")
    fun isRunning(serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }
}
