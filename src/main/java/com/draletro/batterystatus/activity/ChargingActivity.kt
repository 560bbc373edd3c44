/*
 * Shows a live battery screen: between onResume and onPause a receiver gets battery-changed
 * broadcasts, and each one writes the percentage, temperature and status label into the data-bound
 * layout. The status also drives visual side effects: charging starts an endlessly reversing
 * background gradient and whitens the text, while discharging schedules a delayed task and shrinks
 * the charging icon. onCreate must run first, because the receiver reads binding, a lateinit field
 * set there. onCreate also adds two banner ads, which onDestroy releases.
 */
package com.draletro.batterystatus.activity

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil

import app.charging.ui.tasks.ActivityDelayTask
import app.charging.ui.tasks.BackgroundLoader
import app.charging.ui.tasks.ColorAnimatorListener
import app.charging.ui.tasks.ScaleEndAction
import app.charging.ui.databinding.ChargingBinding

import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.draletro.batterystatus.R

class ChargingActivity : AppCompatActivity() {

    /**
     * Bound to the looper of the thread that constructs the activity, so the delayed task posted
     * for the discharging status runs on that thread.
     */
    private val handler = Handler(Looper.myLooper()!!)
    private val batteryReceiver = BatteryReceiver()
    var count = 0
    /**
     * Holds the last percentage computed in onReceive and stays 0 until a broadcast with the
     * battery present arrives.
     */
    var batteryPercent = 0
    var circularProgressBar: ProgressBar? = null
    private lateinit var binding : ChargingBinding
    /**
     * One animator is reused across every charging broadcast, from 0 to 1, so its progress is the
     * fraction fed to the color listener.
     */
    private var gradientAnimator: ValueAnimator? = ValueAnimator.ofFloat(0f, 1f)
    private lateinit var topAdView: AdView
    private lateinit var bottomAdView: AdView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(
            this@ChargingActivity,
            R.layout.activity_charging
        )
        // Without this flag, the system ignores the status and navigation bar colors set on the
        // next two lines.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.royal_blue)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.royal_blue)
        val sharedPrefs =
            getSharedPreferences("relosurvey_prefs", Context.MODE_PRIVATE)
        val editor = sharedPrefs.edit()
        val drawable = ContextCompat.getDrawable(this, R.drawable.circular)
        circularProgressBar = findViewById(R.id.circularProgressbar)
        // The bar starts empty, with the secondary track full at 100 out of a max of 100.
        circularProgressBar?.progress = 0
        circularProgressBar?.secondaryProgress = 100
        circularProgressBar?.max = 100
        circularProgressBar?.progressDrawable = drawable
        val textv: TextView? = findViewById(R.id.pickupCompleteCount_tv)
        Thread(BackgroundLoader(this)).start()

        // Each banner has its own try, so a failure creating or loading one still lets the other
        // be added.
        try {
            bottomAdView = AdView(
                this,
                "YOUR_BOTTOM_BANNER_PLACEMENT_ID",
                AdSize.BANNER_HEIGHT_50
            )
            binding.chargingBottomBannerContainer.addView(bottomAdView)
            bottomAdView.loadAd()
        }catch (e: Exception)
        {
            e.printStackTrace()
        }
        try {
            topAdView = AdView(
                this,
                "YOUR_TOP_BANNER_PLACEMENT_ID",
                AdSize.BANNER_HEIGHT_50
            )
            binding.chargingTopBannerContainer.addView(topAdView)
            topAdView.loadAd()
        }catch (e: Exception)
        {
            e.printStackTrace()
        }
        // The bottom container is forced visible even if the layout starts it as GONE.
        if(binding.chargingBottomBannerContainer.visibility== View.GONE)
        {
            binding.chargingBottomBannerContainer.visibility=View.VISIBLE
        }
    }

    /**
     * Inner so it can reach binding and updateChargingStatus on the enclosing activity; registered
     * without a handler, it runs on the main thread and may touch views.
     */
    inner class BatteryReceiver : BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val bm = context.getSystemService(BATTERY_SERVICE) as BatteryManager
                    bm.computeChargeTimeRemaining()
                }
                var percent = 0
                val isPresent = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)
                val technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)
                // Each missing extra falls back to a default: -1 for level and scale so the
                // percent guard can detect them, and 0 otherwise.
                val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                val health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)
                val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0)
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
                val fastcharge =
                    intent.getBooleanExtra("fastcharge_status", false)
                val temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)

                // When the battery is reported absent, nothing on screen changes and
                // batteryPercent keeps its previous value.
                if (isPresent) {
                    // Integer division truncates: level 57 with scale 100 gives 57, and level 3
                    // with scale 4 gives 75; a missing level or a non-positive scale gives 0
                    // instead of a division by zero.
                    percent = if (level >= 0 && scale > 0) {
                        level * 100 / scale
                    } else {
                        0
                    }
                    batteryPercent=percent
                    binding.pickupCompleteCountTv.text = "$percent%"
                    // Temperature arrives in tenths of a degree Celsius
                    val celsius = temperature.toFloat() / 10f
                    // For example, a reading of 253 becomes 25.3 C and about 77.5 F.
                    val fahrenheit = 1.8f * celsius + 32f
                    binding.pickupTotalTv.text =
                        " $celsius C / $fahrenheit F"

                    binding.pickupStatusTv.text=updateChargingStatus(status)
                }
            }catch (e:Exception)
            {
                e.printStackTrace()
            }

        }


    }

    /**
     * Maps a BatteryManager status constant to its label and applies that status's view changes as
     * a side effect; codes outside the five handled constants fall to "Unknown".
     */
    private fun updateChargingStatus(status: Int): String {
        val statusString: String = when (status) {
            BatteryManager.BATTERY_STATUS_DISCHARGING -> {
                // Runs again on every discharging broadcast, so each one posts another one-second
                // task and restarts the shrink animation.
                handler.postDelayed(ActivityDelayTask(this@ChargingActivity), 1000)
                binding.chargingIcon.animate()?.scaleX(0.9f)?.scaleY(0.9f)?.setDuration(200)?.withEndAction(
                    ScaleEndAction(this@ChargingActivity)
                )
                "Disconnected"
            }
            BatteryManager.BATTERY_STATUS_FULL -> {
                "Full"
            }
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> {
                "Not Charging"

            }
            BatteryManager.BATTERY_STATUS_UNKNOWN -> {
                "Unknown"

            }
            BatteryManager.BATTERY_STATUS_CHARGING -> {

                // Setting Gradient
                val startColor = Color.parseColor("#4286f4")
                val midColor = Color.parseColor("#373B44")
                val endColor = Color.parseColor("#1C569F")
                val colorEvaluator = ArgbEvaluator()

                // Setting gradient drawable for
                // relative layout
                binding.chargingLayout.background =
                    ContextCompat.getDrawable(this, R.drawable.charging_gradient)
                // The cast below requires this layout's background to be a GradientDrawable;
                // otherwise it throws a ClassCastException, which reaches the catch in onReceive.
                val relativeLayout = findViewById<RelativeLayout>(
                    R.id.charging_relative_layout
                )
                val gradientDrawable = relativeLayout.background as GradientDrawable

                // Setting the time and
                // listener for the color animator
                gradientAnimator?.setDuration(2000)
                // With INFINITE and REVERSE, each 2000 ms pass runs the fraction 0 to 1 and the
                // next runs it back, so the colors cycle until onPause cancels it.
                gradientAnimator?.repeatCount = ValueAnimator.INFINITE
                gradientAnimator?.repeatMode = ValueAnimator.REVERSE
                // Only the listener for this update stays, so they do not pile up per broadcast.
                gradientAnimator?.removeAllUpdateListeners()
                gradientAnimator?.addUpdateListener(
                    ColorAnimatorListener(
                        colorEvaluator,
                        startColor,
                        midColor,
                        endColor,
                        gradientDrawable
                    ))
                // Calling start on the running animator restarts it from the beginning at each
                // charging broadcast.
                gradientAnimator?.start()

                binding.pickupTitleTv.setTextColor(
                    ContextCompat.getColor(this, R.color.white)
                )
                binding.pickupCompleteCountTv.setTextColor(
                    ContextCompat.getColor(this, R.color.white)
                )
                binding.pickupLevelTv.setTextColor(
                    ContextCompat.getColor(this, R.color.white)
                )
                binding.pickupStatusTv.setTextColor(
                    ContextCompat.getColor(this, R.color.white)
                )
                binding.pickupTotalTv.setTextColor(
                    ContextCompat.getColor(this, R.color.white_transparent)
                )
                binding.circularProgressbar.progressDrawable = ContextCompat.getDrawable(this, R.drawable.circular_red)

                "Connected"
            }
            else -> {
                "Unknown"

            }
        }
        return statusString
    }

    override fun onDestroy() {
        try {
            // Both calls share one try, so if the bottom view was never assigned or its destroy
            // throws, the top view is not destroyed.
            bottomAdView.destroy()
            topAdView.destroy()
        }catch (e: Exception)
        {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, for
            // example when registration failed in onResume; here it is only printed.
            unregisterReceiver(batteryReceiver)
        }catch (e: Exception)
        {
            e.printStackTrace()
        }
        // The sticky battery broadcast in onResume starts the gradient again while charging.
        gradientAnimator?.cancel()

    }

    override fun onResume() {
        super.onResume()
        try {
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
            // right away and the screen fills in on every resume without waiting for a change.
            val batteryFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            registerReceiver(batteryReceiver,batteryFilter)
        }catch (e: Exception)
        {
            e.printStackTrace()
        }

    }
}
