/*
 * Shows a battery dashboard whose percentage, temperature and charging text come from
 * ACTION_BATTERY_CHANGED broadcasts, received only between onResume and onPause. Each broadcast
 * passes the status through describeStatus, which also drives the charging gradient on the shared
 * animator and the scale animations of the charging card. On creation the screen may stop
 * BatteryService when launched with the stop_service extra. It then plays or restores the reveal
 * background, whose state callback slides the header and bottom panels in, asks for service
 * permissions, and sets up the banner and, 10 s later, an interstitial. Four cards open detail
 * screens through NavigationClickListener.
 */
package com.draletro.batterystatus.activity

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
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
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.draletro.batterystatus.R
import com.draletro.batterystatus.receiver.BatteryService
import com.draletro.batterystatus.view.RevealBackgroundView
import app.battery.status.listener.ConnectedAnimationListener
import app.battery.status.listener.ConnectedScaleAction
import app.battery.status.listener.GradientUpdateListener
import app.battery.status.listener.InterstitialListener
import app.battery.status.listener.PreDrawListener
import app.battery.status.listener.ResetScaleTask
import app.battery.status.listener.ScaleDownAction
import app.battery.status.databinding.ActivityDashboardBinding
import app.battery.status.utils.DataProcessor

/**
 * Implements the reveal view's state listener, so onStateChange runs whenever the reveal
 * background changes state.
 */
class DashBoardActivity : AppCompatActivity(), RevealBackgroundView.OnStateChangeListener {

    /**
     * Set in onCreate from the stop_service extra; true means the stop broadcasts and the service
     * stop were sent for this launch.
     */
    var stopServiceRequested = false


    var pendingValue = 0
    /**
     * Last computed percentage, written by the receiver only while a battery is present; it stays
     * 0 until the first such broadcast.
     */
    var batteryLevel= 0

    var circularProgressBar: ProgressBar? = null
    var binding: ActivityDashboardBinding? = null
    /**
     * Created in onCreate before the stop_service check, which writes charging_alert through it.
     */
    lateinit var dataProcessor: DataProcessor

    /**
     * Assigned inside the try in onCreate; if that constructor throws, the access in onDestroy
     * throws too and is caught there.
     */
    lateinit var adView: AdView
    /**
     * Stays null until the delayed task in onCreate runs, so any earlier reader must handle null.
     */
    var interstitialAd: InterstitialAd? = null
    lateinit var interstitialAdListener: InterstitialAdListener
    /**
     * onRequestPermissionsResult compares against this value to pick out the answer to this
     * activity's own request.
     */
    val requestCode = 57645

    /**
     * Bound to the looper of the thread that constructs the activity; onDestroy clears all its
     * pending callbacks.
     */
    val handler:Handler = Handler(Looper.myLooper()!!)

    /**
     * One animator from 0 to 1, reused for every charging broadcast; describeStatus configures and
     * starts it, and onPause cancels it.
     */
    var animator: ValueAnimator? = ValueAnimator.ofFloat(0f, 1f)

    val tag = "DashBoardActivity"


    /**
     * Registered in onResume, so it also runs once right away with the last sticky battery intent.
     * Any exception is printed and swallowed, leaving the views as they were.
     */
    val batteryReceiver = object : BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context, intent: Intent) {
            try {
                var remainingTime = 0.0
                val scale: Int
                // computeChargeTimeRemaining exists only from API 28; on older devices
                // remainingTime stays 0.0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                    remainingTime = batteryManager.computeChargeTimeRemaining().toDouble()
                }

                val present = intent.getBooleanExtra(
                    BatteryManager.EXTRA_PRESENT, false
                )
                val technology = intent.getStringExtra(
                    BatteryManager.EXTRA_TECHNOLOGY
                )
                val plugged = intent.getIntExtra(
                    BatteryManager.EXTRA_PLUGGED, -1
                )
                scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                val health = intent.getIntExtra(
                    BatteryManager.EXTRA_HEALTH, 0
                )
                var status = intent.getIntExtra(
                    BatteryManager.EXTRA_STATUS, 0
                )
                val rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val voltage = intent.getIntExtra(
                    BatteryManager.EXTRA_VOLTAGE, 0
                )
                val fastCharge = intent.getBooleanExtra(
                    "fastcharge_status",
                    false
                )

                val temperature = intent.getIntExtra(
                    BatteryManager.EXTRA_TEMPERATURE, 0
                )

                var level = 0

                // When EXTRA_PRESENT is missing or false, nothing is updated and batteryLevel
                // keeps its old value.
                if (present) {
                    // Guards against the -1 defaults and a zero scale. Integer division floors, so
                    // rawlevel 3 on scale 4 gives 75 and rawlevel 57 on scale 100 gives 57;
                    // failing the guard leaves level at 0.
                    if (rawlevel >= 0 && scale > 0) {
                        level = rawlevel * 100 / scale
                    }

                    batteryLevel = level
                    binding?.batteryPercentText?.text =  level.toString()

                    // EXTRA_TEMPERATURE is in tenths of a degree Celsius: 312 becomes 31.2 C, and
                    // 31.2 * 9 / 5 + 32 gives about 88.16 F, both shown as float text.
                    val celsius = temperature.toFloat() / 10
                    val fahrenheit = celsius * 9 / 5 + 32

                      binding?.temperatureText?.text = " "+ celsius +" C / "+ fahrenheit +" F"

                    // describeStatus is called for its text but also starts or changes the
                    // charging animations, so it runs on every broadcast with a present battery.
                    val statusString = describeStatus(status)
                    binding?.chargingStatusText?.text = statusString
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Order matters here. dataProcessor must exist before the stop_service branch uses it, and
     * binding must be set before any binding?. access, or those calls are silently skipped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()

        // Without this flag, the statusBarColor set next has no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        window.statusBarColor = ContextCompat.getColor(this, R.color.royal_blue)

        dataProcessor =
            DataProcessor(this)

        // Data binding inflates the layout and returns the binding that the rest of the class
        // reads through binding?.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_dashboard)

        val layerDrawable = ContextCompat.getDrawable(this, R.drawable.circular)

        try {
            // The stop_service path sends the stop_ringtone and stop_vibration broadcasts, stops
            // BatteryService and stores false under charging_alert; a missing extra counts as
            // false.
            if (intent.extras != null) {
                stopServiceRequested = intent.getBooleanExtra("stop_service", false)
                if (stopServiceRequested) {
                    sendBroadcast(Intent("stop_ringtone"))
                    sendBroadcast(Intent("stop_vibration"))
                    stopService(Intent(this, BatteryService::class.java))

                    dataProcessor.putBoolean(
                        "charging_alert",
                        false
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        circularProgressBar = findViewById(R.id.circularProgressbar)

        circularProgressBar?.progress = 0 // Main Progress
        circularProgressBar?.secondaryProgress = 100 // Secondary Progress

        circularProgressBar?.max = 100 // Maximum Progress
        // The circular drawable loaded before the layout was set becomes the bar's progress
        // drawable.
        circularProgressBar?.progressDrawable = layerDrawable

        // Handed to PreDrawListener as the reveal's start point; only the first element is set,
        // and the second stays 0.
        val startLocation = IntArray(2)
        startLocation[0] = 3

        binding?.revealBackground?.setFillPaintColor(-15329254)

        binding?.revealBackground?.setOnStateChangeListener(this)

        // A fresh start waits for the first pre-draw to begin the reveal. A restored instance
        // jumps straight to state 2, the state in which onStateChange shows the content, and
        // redraws, so the reveal does not replay.
        if (savedInstanceState == null) {
            binding?.revealBackground?.viewTreeObserver?.addOnPreDrawListener(
                PreDrawListener(this, startLocation)
            )

        } else {
            binding?.revealBackground?.changeState(2)
            binding?.revealBackground?.invalidate()
        }


        val pickupView = findViewById<TextView>(R.id.pickupCompleteCount_tv)

        // FOREGROUND_SERVICE exists as a permission only from API 28, so older versions ask for
        // WAKE_LOCK alone. Below API 23 nothing is requested at runtime.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED
               || ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)
            {
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.FOREGROUND_SERVICE,Manifest.permission.WAKE_LOCK), requestCode)
                }
                else
                {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WAKE_LOCK), requestCode)
                }
            }
        }


        // Banner errors are printed and swallowed, and the rest of onCreate still runs.
        try {
            this.adView = AdView(
                this,
                "YOUR_BANNER_PLACEMENT_ID",
                AdSize.BANNER_HEIGHT_50
            )

            // Find the Ad Container
            val adContainer = binding?.adContainer

            // Add the ad view to your activity layout
            adContainer?.addView(adView)

            // Request an ad
            adView.loadAd()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The index given to each card selects its destination in NavigationClickListener.onClick,
        // so these numbers must match the when branches there.
        binding?.runningAppCard?.setOnClickListener(NavigationClickListener(0, this))
        binding?.batteryInfoCard?.setOnClickListener(NavigationClickListener(1, this))
        binding?.alertCard?.setOnClickListener(NavigationClickListener(2, this))
        binding?.chargingCard?.setOnClickListener(NavigationClickListener(3, this))

        // The interstitial is created and loaded 10 s after onCreate, on the main looper, unless
        // the activity is destroyed first.
        handler.postDelayed({
            interstitialAd = InterstitialAd(
                this,
                "YOUR_INTERSTITIAL_PLACEMENT_ID"
            )

            // The lateinit listener is assigned only here, so it stays uninitialized until the
            // delayed task runs.
            interstitialAdListener = InterstitialListener(this)

            // Load a new interstitial.
            interstitialAd!!.loadAd(
                interstitialAd!!.buildLoadAdConfig()
                    .withAdListener(
                        interstitialAdListener
                    )
                    .build()
            )
        }, 10000)
    }

    /**
     * The catch also covers an adView that was never assigned. Removing every handler message
     * drops a still-pending interstitial load, so it cannot run after the activity is destroyed.
     */
    override fun onDestroy() {
        try {
            adView.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Unregistering throws if the receiver was never registered; the catch keeps onPause going, so
     * the animator is still cancelled.
     */
    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(batteryReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The sticky battery broadcast in onResume starts the gradient again while charging.
        animator?.cancel()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Results for any other request code go only to the superclass.
        if(requestCode == this.requestCode){
            // Only the first result is checked. An interrupted request gives no results.
            if(grantResults.getOrNull(0) != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(
                    this,
                    "Permission Required",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Registering for this sticky action delivers the current battery state to the receiver at
     * once, so the views refresh on every resume.
     */
    override fun onResume() {
        super.onResume()
        try {
            val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            registerReceiver(batteryReceiver, filter)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Maps targets 0 to 3 to RunningAppActivity, BatteryInfoActivity, AlertActivity and
     * ChargingActivity. Each starts with a shared-element transition from its card, named
     * runningApp, batteryInfo, alertLayout or charging. A null binding, or a target outside 0..3,
     * throws NullPointerException.
     */
    class NavigationClickListener(

        private val target: Int,
        private val activity: DashBoardActivity
    ) : View.OnClickListener {

        companion object {
            const val INITIAL_INDEX = 0
        }

        override fun onClick(view: View) {
            when (target) {

                INITIAL_INDEX -> {

                    val options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                            activity,
                            activity.binding?.runningAppCard ?: throw NullPointerException(),
                            "runningApp"
                        )

                    activity.startActivity(
                        Intent(activity, RunningAppActivity::class.java),
                        options.toBundle()
                    )
                }

                1 -> {

                    val options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                            activity,
                            activity.binding?.batteryInfoCard ?: throw NullPointerException(),
                            "batteryInfo"
                        )

                    activity.startActivity(
                        Intent(activity, BatteryInfoActivity::class.java),
                        options.toBundle()
                    )
                }

                2 -> {

                    val options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                            activity,
                            activity.binding?.alertCard ?: throw NullPointerException(),
                            "alertLayout"
                        )

                    activity.startActivity(
                        Intent(activity, AlertActivity::class.java),
                        options.toBundle()
                    )
                }

                3 -> {

                    val options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                            activity,
                            activity.binding?.chargingCard ?: throw NullPointerException(),
                            "charging"
                        )

                    activity.startActivity(
                        Intent(activity, ChargingActivity::class.java),
                        options.toBundle()
                    )

                }

                else -> throw  NullPointerException()
            }
        }
    }


    /**
     * Maps an EXTRA_STATUS value to display text and also changes animations. Charging sets the
     * gradient background, starts the shared animator and scales the charging card to 0.9 over 200
     * ms before ConnectedScaleAction runs. Discharging posts ResetScaleTask after 1 s and scales
     * the card with ScaleDownAction at the end. Full, not charging and any other value only return
     * text, so a running gradient keeps going for them.
     */
    private fun describeStatus(status: Int): String {

        when (status) {

            BatteryManager.BATTERY_STATUS_CHARGING -> {


                val startColor = Color.parseColor("#4286f4")
                val midColor = Color.parseColor("#373B44")
                val endColor = Color.parseColor("#1C569F")

                val evaluator = ArgbEvaluator()

                // The background read below is cast to GradientDrawable, so
                // charging_relative_layout must hold a gradient by then; otherwise the cast throws
                // and the receiver's catch swallows it.
                binding?.chargingLayout?.background = this.getDrawable(R.drawable.charging_gradient)

                val drawable =
                    findViewById<RelativeLayout>(R.id.charging_relative_layout).background as GradientDrawable


                // Each 2000 ms pass runs 0 to 1, and REVERSE with INFINITE plays it back and forth
                // until onPause cancels it.
                animator?.duration = 2000
                animator?.repeatCount = ValueAnimator.INFINITE
                animator?.repeatMode = ValueAnimator.REVERSE


                // Only the listener for this update stays, so they do not pile up per broadcast.
                animator?.removeAllUpdateListeners()
                animator?.addUpdateListener(
                    GradientUpdateListener(evaluator, startColor, midColor, endColor, drawable)
                )

                animator?.start()


                binding?.chargingCard?.animate()?.scaleX(0.9f)?.scaleY(0.9f)?.setDuration(200)
                    ?.withEndAction(ConnectedScaleAction(this))


                return "Connected"

            }

            BatteryManager.BATTERY_STATUS_FULL -> return "Full"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> {
                // This handler is created per call on the current looper, separately from the
                // handler field, so the cleanup in onDestroy does not remove this task.
                Handler(Looper.myLooper()!!).postDelayed(ResetScaleTask(this), 1000)
                binding?.chargingCard?.animate()?.scaleX(0.9f)?.scaleY(0.9f)?.setDuration(200)
                    ?.withEndAction(ScaleDownAction(this))

                return "Disconnected"
            }
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> return "Not Charging"
            else -> return "Unknown"
        }

    }

    /**
     * State 2 shows the content. The header image, title and bottom panel are first pushed
     * off-screen, then slide back to 0 over 300 ms each, with start delays of 100, 600 and 800 ms.
     * Any other state hides the content.
     */
    override fun onStateChange(state: Int) {

        if (2 == state) {

            binding?.contentContainer?.visibility = View.VISIBLE
            // dp to px
            val endTranslation = (70 * Resources.getSystem().displayMetrics.density).toInt()
            // At density 3.0, 70 dp gives 210 px, so the header starts 210 px above its place. The
            // title starts -150 dp (-450 px) away, and the bottom panel 820 dp (2460 px) below.
            binding?.headerImage?.translationY = -endTranslation.toFloat()

            binding?.bottomContainer?.translationY = ((820 * Resources.getSystem().displayMetrics.density).toInt()).toFloat()
            binding?.headerTitle?.translationY = ((-150 * Resources.getSystem().displayMetrics.density).toInt()).toFloat()

            binding?.headerImage?.animate()?.translationY(0f)?.setDuration(300)?.setStartDelay(100)
            binding?.headerTitle?.animate()?.translationY(0f)?.setDuration(300)?.setStartDelay(600)
            // Only this chain calls start() and gets ConnectedAnimationListener; the other two
            // property animations begin on their own on the next frame.
            binding?.bottomContainer?.animate()?.translationY(0f)?.setDuration(300)?.setStartDelay(800)
                ?.setListener(ConnectedAnimationListener(this))
                ?.start()

        } else {
            binding?.contentContainer?.visibility = View.INVISIBLE
        }
    }
}
