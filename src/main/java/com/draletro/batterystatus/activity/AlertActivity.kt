/*
 * Shows and stores the charging-alert settings: a master switch, ringtone and vibration switches,
 * a tone picker and a charge-limit field, persisted through DataProcessor keys. Turning the master
 * switch on calls showSettings, which enables the rows and registers BatteryStatusReceiver for
 * battery changes. The receiver turns the level into a percentage, shows a dialog once the stored
 * limit is reached and otherwise starts BatteryService, then unregisters itself. Turning it off
 * calls hideSettings, which dims the rows, stops the service and unregisters. A tone pick runs
 * through a permission check, the system picker and onActivityResult, which stores a path and a
 * name.
 */
package com.draletro.batterystatus.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil

import app.battery.status.databinding.ActivityAlertBinding
import app.battery.status.listener.AlertDismissListener
import app.battery.status.utils.DataProcessor
import app.battery.status.utils.ServiceRunningChecker

import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.draletro.batterystatus.R
import com.draletro.batterystatus.receiver.BatteryService

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

class AlertActivity : AppCompatActivity() {

    lateinit var binding: ActivityAlertBinding
    /**
     * Reads and writes every setting on this screen; created in onCreate before any listener is
     * attached, so all callbacks can rely on it.
     */
    lateinit var dataProcessor: DataProcessor
    /**
     * Used by the battery receiver to avoid starting BatteryService a second time when it is
     * already running.
     */
    lateinit var batteryChecker: ServiceRunningChecker
    lateinit var topAdView: AdView
    lateinit var bottomAdView: AdView
    /**
     * Assigned by showLimitReachedDialog each time the limit dialog is built, so it holds only the
     * most recent dialog.
     */
    lateinit var alertDialog: AlertDialog
    /**
     * Must match the check in onRequestPermissionsResult, or the picker never opens after the user
     * grants storage access.
     */
    val permissionRequestCode = 332
    /**
     * Must match the check in onActivityResult, which ignores results carrying any other request
     * code.
     */
    val ringtoneRequestCode = 999
    /**
     * One receiver instance is registered by showSettings and unregistered by onPause,
     * hideSettings or itself after its first delivery; registering the same instance again after
     * it was removed is allowed.
     */
    val batteryReceiver = BatteryStatusReceiver()
    /**
     * Turns the ringtone picker's result into a stored file path and display name. On API 28 and
     * above the chosen tone is copied into the app's own external Audio folder and that copy's
     * path is stored; below 28 the picked URI is mapped to an existing filesystem path by
     * resolvePath. On any failure both values fall back to an empty string, and the name is also
     * shown on setRingtoneTv.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ringtoneRequestCode && resultCode == RESULT_OK) {
            var ringtonePath = ""
            var ringtoneName: String? = null
            var file: File? = null
            // The copy route avoids reading shared storage paths directly, which newer platform
            // versions do not expose as plain files.
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                // User pick Uri value; the picker returns it in an extra, not as the data
                val uri: Uri? = data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                if (uri != null) {
                    // Fallback name when the provider gives no row or no name column, as the
                    // settings provider does for the default tone: the current time in
                    // milliseconds as digits.
                    ringtoneName = System.currentTimeMillis().toString()
                    val returnCursor: Cursor? = this.contentResolver.query(uri, null, null, null, null)
                    returnCursor?.use {
                        val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (returnCursor.count > 0 && nameIndex >= 0) {
                            returnCursor.moveToFirst()
                            ringtoneName =
                                returnCursor.getString(nameIndex)
                        }
                    }
                }
                // Worked case: a provider name of Chime.ogg gives a copy at <Audio
                // dir>/Chime.ogg.mp3, so the stored name is Chime.ogg and the stored path ends in
                // Chime.ogg.mp3; the extension is appended whatever the source format is.
                ringtoneName = if (uri != null) {
                    if (ringtoneName != null) {
                        try {
                            val inputStream = contentResolver.openInputStream(uri)
                            val extStorageDirectory = getExternalFilesDir("Audio")

                            // use closes both streams, also when the copy throws.
                            inputStream?.use {
                                if (extStorageDirectory != null) {
                                    // Only the last path segment of the provider's display name is used
                                    file = File("$extStorageDirectory/${File(ringtoneName).name}.mp3")

                                    FileOutputStream(file).use { fos ->
                                        val buf = ByteArray(1024)
                                        val bis = BufferedInputStream(inputStream)
                                        val bos = BufferedOutputStream(fos)
                                        var len = bis.read(buf)
                                        // read returns -1 at the end of the stream, which ends the
                                        // loop; each chunk is flushed before the next read.
                                        while (len > 0) {
                                            bos.write(buf, 0, len)
                                            bos.flush()
                                            len = bis.read(buf)
                                        }
                                        bos.close()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                            file = null
                        }
                        // If the copy failed or a stream or directory was null, file is null:
                        // the pick failed, so an empty path and name are stored.
                        ringtonePath = file?.path ?: ""
                        if (file != null) ringtoneName else ""
                    } else {
                        Toast.makeText(this, "File name not found!", Toast.LENGTH_SHORT).show()
                        ""
                    }
                } else {
                    ""
                }
            } else {
                // Example: a picked URI for the media document audio:42 resolves through the audio
                // table to the DATA path of row 42, and its last segment becomes the displayed
                // name.
                val resolvedPath = resolvePath(data)
                ringtoneName = if (resolvedPath != null) {
                    ringtonePath = resolvedPath
                    File(resolvedPath).name
                } else {
                    Toast.makeText(this, "Path not found!", Toast.LENGTH_SHORT).show()
                    ""
                }
            }

            // Both keys are written even when the pick failed, so an earlier tone choice is
            // replaced by empty strings in that case.
            dataProcessor.putString("ringtone_filepath", ringtonePath)
            dataProcessor.putString("ringtone_name", ringtoneName)
            binding.setRingtoneTv.text = ringtoneName
        }
    }

    /**
     * One listener class serves three switches, chosen by mode: 0 is the master charging alert, 1
     * the ringtone switch, 2 the vibration switch. Modes 1 and 2 refuse to turn on unless
     * charging_alert is stored as true. Being nested rather than inner, it reaches the activity's
     * binding and DataProcessor only through the companion accessors.
     */
    class SwitchChangeListener(private val mode: Int, private val activity: AlertActivity) :
        CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton, value: Boolean) {
            when (mode) {
                0 -> {
                    if (value) {
                        getDataProcessor(activity).putBoolean("charging_alert", true)
                        activity.showSettings()
                    } else {
                        getDataProcessor(activity).putBoolean("charging_alert", false)
                        activity.hideSettings()
                        // hideSettings has already tried to stop the service; stopping it again
                        // here has no further effect if it is already stopped.
                        activity.stopService(Intent(activity, BatteryService::class.java))

                    }
                }

                1 -> {
                    if (value == true) {
                        if (getDataProcessor(activity).getBoolean("charging_alert") == true) {
                            getDataProcessor(activity).putBoolean("ringtone_enable", true)
                            getBinding(activity).ringtoneRow.animate().setDuration(200).alpha(1F)
                            getBinding(activity).setRingtoneTv.isClickable = true
                        } else {
                            // Unchecking the switch here fires this same listener again with value
                            // false, so the else branch below runs too: ringtone_enable is stored
                            // false, the row is dimmed and stop_ringtone is broadcast.
                            getBinding(activity).chargingAlertRingtoneSwitch.isChecked = false
                            Toast.makeText(
                                activity,
                                "Please turn on charging alert",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        getDataProcessor(activity).putBoolean("ringtone_enable", false)
                        getBinding(activity).ringtoneRow.animate().setDuration(200).alpha(0.4f)
                        getBinding(activity).setRingtoneTv.isClickable = false

                        // Broadcast by action name only, so any registered receiver for
                        // stop_ringtone, such as one in BatteryService, can silence a tone already
                        // playing.
                        activity.sendBroadcast(Intent("stop_ringtone"))
                    }
                }
                2 -> {
                    if (value == true) {
                        if (getDataProcessor(activity).getBoolean("charging_alert") == true) {
                            getDataProcessor(activity).putBoolean("vibration_enable", true)
                        } else {
                            // As with the ringtone switch, this re-enters the listener with false,
                            // storing vibration_enable false and broadcasting stop_vibration.
                            getBinding(activity).vibrationSwitch.isChecked = false
                            Toast.makeText(
                                activity,
                                "Please turn on charging alert",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        getDataProcessor(activity).putBoolean("vibration_enable", false)
                        activity.sendBroadcast(Intent("stop_vibration"))
                    }
                }
            }

        }

    }

    /**
     * Inner so it can use the activity's dataProcessor and batteryChecker and start services from
     * it. Because ACTION_BATTERY_CHANGED is a sticky broadcast, registering delivers the last
     * battery state at once, and the receiver then unregisters itself, so each showSettings call
     * yields one check.
     */
    inner class BatteryStatusReceiver : BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        override fun onReceive(ctxt: Context, intent: Intent) {
            try {
                var remainingTime: Long = 0

                // remainingTime and the other extras read below besides present, plugged state,
                // level and scale are not used in the decision that follows.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    val batteryManager =
                        ctxt.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                    remainingTime = batteryManager.computeChargeTimeRemaining()
                }
                val present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)
                val technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)
                val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                val health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)
                val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0)
                val rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
                val fastChargingAvailable = intent.getBooleanExtra(
                    "fastcharge_status",
                    false
                )
                val temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
                if (present) {
                    var level = 0
                    // Missing or invalid extras leave level at 0. Example: rawlevel 120 with scale
                    // 200 gives 120 * 100 / 200 = 60; integer division truncates, so 199 of 200
                    // gives 99, not 100.
                    if (rawlevel >= 0 && scale > 0) {
                        level = rawlevel * 100 / scale
                    }

                    val chargingAlert: Boolean? = dataProcessor.getBoolean("charging_alert")
                    var chargingLimit = dataProcessor.getInt("charging_limit")
                    // A stored limit of 0 means no limit was set, so alert at full charge
                    if (chargingLimit == 0) {
                        chargingLimit = 100
                    }
                    var showedDialog = false
                    // Example: with a limit of 80, a level of 80 or more shows the dialog and
                    // skips starting the service; a level of 79 starts BatteryService if it is not
                    // running.
                    if (chargingAlert == true) {
                        if (level >= chargingLimit!!) {
                            showLimitReachedDialog(this@AlertActivity)
                            showedDialog = true
                        }
                    }
                    if (!showedDialog) {
                        if (!batteryChecker.isRunning(BatteryService::class.java)) {
                            val serviceIntent = Intent(this@AlertActivity, BatteryService::class.java)
                            // From API 26 a background-started service must be started as a
                            // foreground service and then promote itself to the foreground.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(serviceIntent)
                            } else {
                                startService(serviceIntent)
                            }
                        }
                    }
                }

                try {
                    // Removes this one-shot receiver; unregistering throws if it was already
                    // removed, for example by onPause, so the exception is caught.
                    unregisterReceiver(this)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Restores saved state into the views before attaching the switch listeners, so setting
     * isChecked here does not write preferences, send stop broadcasts or revert switches. A stored
     * true charging_alert also calls showSettings, which registers the battery receiver at
     * startup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_alert)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.royal_blue)
        dataProcessor = DataProcessor(this)
        batteryChecker = ServiceRunningChecker(this)

        // Bottom Banner
        try {
            bottomAdView = AdView(
                this@AlertActivity,
                "FB_BANNER_PLACEMENT_ID_BOTTOM",
                AdSize.BANNER_HEIGHT_50
            )
            binding.alertBottomBannerContainer.addView(bottomAdView)
            bottomAdView.loadAd()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Top Banner
        try {
            topAdView = AdView(
                this@AlertActivity,
                "FB_BANNER_PLACEMENT_ID_TOP",
                AdSize.BANNER_HEIGHT_50
            )
            binding.alertTopBannerContainer.addView(topAdView)
            topAdView.loadAd()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (binding.alertBottomBannerContainer.visibility == View.GONE) {
            binding.alertBottomBannerContainer.visibility = View.VISIBLE
        }

        // When charging_alert has never been stored, neither showSettings nor hideSettings runs
        // and the rows keep their layout defaults.
        val chargingAlert: Boolean? = dataProcessor.getBoolean("charging_alert")
        if (chargingAlert != null) {
            binding.charginAlertSwitch.isChecked = chargingAlert
            if (chargingAlert) {
                showSettings()
            } else {
                hideSettings()
            }
        }
        val vibrationEnable: Boolean? = dataProcessor.getBoolean("vibration_enable")
        binding.vibrationSwitch.isChecked = vibrationEnable == true

        val ringtoneEnable: Boolean? = dataProcessor.getBoolean("ringtone_enable")
        binding.chargingAlertRingtoneSwitch.isChecked = ringtoneEnable == true

        // The stored value DNF is rewritten as Default before it is displayed.
        if (dataProcessor.getString("ringtone_name") == "DNF") {
            dataProcessor.putString("ringtone_name", "Default")
        }
        binding.setRingtoneTv.text = dataProcessor.getString("ringtone_name")

        var storedLimit = dataProcessor.getInt("charging_limit")

        // Same rule as in the receiver: 0 is treated as a limit of 100, so the field shows 100
        // until the user enters a value.
        if (storedLimit == 0) {
            storedLimit = 100
        }
        if (storedLimit != null) {
            binding.limitEdt.setText(storedLimit.toString())
        }

        // The popup offers the default tone, stored as Default for both path and name, or a custom
        // tone through the system picker.
        binding.setRingtoneTv.setOnClickListener {
            val popupMenu = PopupMenu(this, it)
            popupMenu.menu.add("Default")
            popupMenu.menu.add("Set Ringtone")

            popupMenu.show()

            popupMenu.setOnMenuItemClickListener { menuItem ->
                if (menuItem.title == "Default") {
                    dataProcessor.putString("ringtone_filepath", "Default")
                    dataProcessor.putString("ringtone_name", "Default")
                    binding.setRingtoneTv.text = dataProcessor.getString("ringtone_name")
                } else {
                    var hasStoragePermission = false
                    // Below API 23, or when both storage permissions are granted, the picker opens
                    // at once; otherwise a permission request is made and the picker opens later
                    // from onRequestPermissionsResult.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                        && (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED)
                    ) {
                        requestPermissions(
                            arrayOf<String>(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ),
                            permissionRequestCode
                        )
                    } else {
                        hasStoragePermission = true
                    }
                    if (hasStoragePermission) {
                        pickRingtone()
                    }
                }
                // Returning true marks the menu click as handled.
                true
            }
        }

        binding.charginAlertSwitch.setOnCheckedChangeListener(
            AlertActivity.SwitchChangeListener(
                0,
                this
            )
        )

        // Each edit that parses as an Int is saved at once, so typing 8 then 0 stores 8 and then
        // 80; clearing the field stores nothing and keeps the previous limit.
        binding.limitEdt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.isNotEmpty()) {
                    val processor = dataProcessor
                    // No range check is made. A limit of 150 is stored as-is and is never reached,
                    // since level tops out at 100. Text beyond Int range, e.g. "9999999999", is not
                    // stored.
                    val limit = s.toString().toIntOrNull() ?: return
                    // Preferences are opened lazily on first write
                    if (processor.prefs == null) {
                        val sharedPreferences =
                            processor.context.getSharedPreferences("relosurvey_prefs", Context.MODE_PRIVATE)
                        processor.prefs = sharedPreferences
                        processor.editor = sharedPreferences.edit()
                    }
                    processor.editor.putInt("charging_limit", limit)
                    processor.editor.apply()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        binding.chargingAlertRingtoneSwitch.setOnCheckedChangeListener(
            AlertActivity.SwitchChangeListener(
                1,
                this
            )
        )

        binding.vibrationSwitch.setOnCheckedChangeListener(
            AlertActivity.SwitchChangeListener(
                2,
                this
            )
        )
    }

    /**
     * Maps the picked ringtone URI to a filesystem path, or returns null when there is no data, no
     * picked URI, no matching row or an unsupported scheme. Document URIs are first rewritten by
     * provider; content URIs are then queried for their DATA column and file URIs return their
     * path.
     */
    fun resolvePath(data: Intent?): String? {
        if (data == null) return null
        var uri: Uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) ?: return null
        var selection: String? = null
        var selectionArgs: Array<String>? = null
        // Document URIs must be mapped to their provider's underlying file or content URI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(
                this,
                uri
            )
        ) {
            // Example: document id primary:Ringtones/tone.mp3 splits at the colon into primary and
            // Ringtones/tone.mp3, giving <external storage>/Ringtones/tone.mp3; the part before
            // the colon is not used.
            if ("com.android.externalstorage.documents" == uri.authority) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":".toRegex()).toTypedArray()
                return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
            } else if ("com.android.providers.downloads.documents" == uri.authority) {
                val id = DocumentsContract.getDocumentId(uri)
                // A raw: id already holds a path, e.g. raw:/storage/emulated/0/Download/a.mp3
                // returns /storage/emulated/0/Download/a.mp3.
                if (id.startsWith("raw:")) {
                    return id.replaceFirst("raw:".toRegex(), "")
                }
                // Other download ids are treated as numeric row ids appended to the public
                // downloads URI, which is then queried below.
                uri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"),
                    java.lang.Long.valueOf(id)
                )
            } else if ("com.android.providers.media.documents" == uri.authority) {
                // Example: audio:42 switches to the audio media table and selects the row with _id
                // 42. A type other than image, video or audio keeps the document URI but still
                // adds the _id selection.
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":".toRegex()).toTypedArray()
                val type = split[0]
                when (type) {
                    "image" -> {
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    }
                    "video" -> {
                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    }
                    "audio" -> {
                        uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }
                }
                selection = "_id=?"
                selectionArgs = arrayOf(split[1])
            }
        }
        if ("content".equals(uri.scheme, ignoreCase = true)) {
            val projection = arrayOf<String>(MediaStore.Images.Media.DATA)
            try {
                // Only the first matching row is read; a missing DATA column makes
                // getColumnIndexOrThrow throw, which is logged and leads to a null result.
                contentResolver.query(uri, projection, selection, selectionArgs, null).use { cursor ->
                    if (cursor != null && cursor.moveToFirst()) {
                        val columnIndex: Int =
                            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                        return cursor.getString(columnIndex)
                    }
                }
            } catch (e: Exception) {
                Log.e("on getPath", "Exception", e)
            }
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }
        return null
    }

    /**
     * Removes the battery receiver when the screen leaves the foreground so it cannot fire on a
     * paused activity; it throws if the receiver was never registered or already removed itself,
     * hence the catch.
     */
    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(batteryReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first result, the read permission, decides whether the picker opens. An
        // interrupted request gives no results and counts as refused.
        if (requestCode == permissionRequestCode) if (grantResults.getOrNull(0) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permission Required", Toast.LENGTH_SHORT).show()
        } else {
            pickRingtone()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Brightens and enables the four setting rows, then registers batteryReceiver, which gets the
     * current sticky battery state right away and runs one limit check.
     */
    fun showSettings() {
        binding.ringtoneSwitchRow.animate().setDuration(200).alpha(1F)
        binding.chargingAlertRingtoneSwitch.isClickable = true

        binding.vibrationRow.animate().setDuration(200).alpha(1F)
        binding.vibrationSwitch.isClickable = true

        binding.limitRow.animate().setDuration(200).alpha(1F)
        binding.limitEdt.isEnabled = true

        binding.ringtoneRow.animate().setDuration(200).alpha(1F)
        binding.setRingtoneTv.isClickable = true

        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        registerReceiver(batteryReceiver, intentFilter)
    }

    /**
     * Opens the system picker preselected on the current default alarm tone, with a default entry
     * and no silent entry. EXTRA_RINGTONE_TYPE is put twice, so the intent carries the later
     * TYPE_ALARM value.
     */
    fun pickRingtone() {
        val currentRingtone = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM)
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,  RingtoneManager.TYPE_ALL);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtone);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)

        startActivityForResult(intent, ringtoneRequestCode)
    }

    /**
     * Dims the ringtone-switch and vibration rows and makes their switches unclickable, then sends
     * stop_broadcast, stops BatteryService and unregisters the battery receiver. All three steps
     * share one try, so if the broadcast or stop throws, the receiver stays registered until
     * onPause or its own delivery removes it.
     */
    fun hideSettings() {
        binding.ringtoneSwitchRow.animate().setDuration(200).alpha(0.4F)
        binding.chargingAlertRingtoneSwitch.isClickable = false

        binding.vibrationRow.animate().setDuration(200).alpha(0.4F)
        binding.vibrationSwitch.isClickable = false
        try {
            sendBroadcast(Intent("stop_broadcast"))
            val serviceIntent = Intent(this, BatteryService::class.java)
            stopService(serviceIntent)

            unregisterReceiver(batteryReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        const val STORAGE_PERMISSION_REQUEST = 0
        /**
         * Builds a fresh dialog on every call and stores it in activity.alertDialog; a newly
         * created dialog is not showing, so the isShowing check passes and it is shown. A dialog
         * shown by an earlier call is not dismissed here.
         */
        fun showLimitReachedDialog(activity: AlertActivity) {
            val builder = AlertDialog.Builder(activity)
            // Customize the dialog using the Builder
            builder.setTitle("Battery Info")
            builder.setMessage("Battery has reached your limit")
            val listener = AlertDismissListener(activity)
            builder.setPositiveButton(android.R.string.ok, listener)
            val dialog = builder.create()
            activity.alertDialog = dialog
            if (!dialog.isShowing) {
                activity.alertDialog.show()
            }
        }

        /**
         * Accessors used by SwitchChangeListener to reach the activity's views and stored
         * settings.
         */
        fun getBinding(activity: AlertActivity) =
            activity.binding

        fun getDataProcessor(activity: AlertActivity) =
            activity.dataProcessor

    }
}
