/*
 * Builds the list once, in onCreate, and does not refresh it. Each process name is treated as a
 * package name, and the PackageManager is asked for that application's label. A name that is not
 * an installed package falls back to the raw process name.
 */
package com.draletro.batterystatus.activity

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.draletro.batterystatus.R

/**
 * Lists the running app processes, each by its application label where the package is known,
 * else by its process name.
 */
class RunningAppActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_running_app)
        window.statusBarColor = ContextCompat.getColor(this, R.color.royal_blue)

        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses can be null; orEmpty turns that into an empty list and so an empty
        // screen.
        val names = activityManager.runningAppProcesses.orEmpty().map { process ->
            try {
                packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(process.processName, 0)
                ).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                process.processName
            }
        }
        findViewById<ListView>(R.id.running_app_list).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
    }
}
