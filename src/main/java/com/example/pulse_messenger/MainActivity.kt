/*
 * Connects the Dart side to device features: audio recording, the video recorder, the results of
 * image and document picks, the last location, and call actions from notifications. A call that
 * must wait for a permission dialog or another activity parks its MethodResult through
 * tryStartAction. onRequestPermissionsResult and onActivityResult later take it back and answer it
 * once. The audio recorder and player live in fields so that later calls can reach them.
 */
package com.example.pulse_messenger

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import app.platform.PlatformChannelHandler
import channels.CallHandler
import java.io.File
import results.MethodResult

class MainActivity : Activity() {
    /**
     * Ids of the notification channels for calls and messages.
     */
    val CALLS_CHANNEL_ID = "calls"
    val MESSAGES_CHANNEL_ID = "messages"
    /**
     * Request codes tell the answers of permission dialogs and started activities apart, so each
     * one must differ from the others.
     */
    val REQUEST_NOTIFICATION_PERMISSION = 1001
    val REQUEST_CAMERA_PERMISSION = 1002
    val REQUEST_VIDEO_RECORD = 1003
    val REQUEST_AUDIO_PERMISSION = 1004
    val REQUEST_PICK_MULTIPLE_IMAGES = 1005
    val REQUEST_PICK_IMAGE = 1006
    val REQUEST_PICK_DOCUMENT = 1007
    val REQUEST_LOCATION_PERMISSION = 1008

    // What the Dart side calls. Kind 7 is numbered by no branch of the handler.
    val methodChannel: CallHandler = PlatformChannelHandler(7, this)

    /**
     * Set by takeCallData. An intent without an action extra leaves the last value in place rather
     * than clearing it.
     */
    var pendingCallData: Map<String, String?>? = null
    var mediaPlayer: MediaPlayer? = null
    var recorder: MediaRecorder? = null
    var recordingFile: File? = null
    var recordingStartTime = 0L

    // The one result that waits for a permission dialog or a started activity.
    private var pendingResult: MethodResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeCallData(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onCreate reads the intent that launched the activity; this covers intents that arrive
        // while it is already running.
        takeCallData(intent)
    }

    // A tap on a call notification or on its accept or decline action opens this activity with the
    // extras of buildCallIntent.
    private fun takeCallData(intent: Intent?) {
        val action = intent?.getStringExtra("action") ?: return
        pendingCallData = mapOf(
            "action" to action,
            "callId" to intent.getStringExtra("callId"),
            "chatId" to intent.getStringExtra("chatId"),
        )
    }

    /**
     * Builds the intent that takeCallData reads back, so the three extra names must match on both
     * sides.
     */
    fun buildCallIntent(action: String, callId: String?, chatId: String?) =
        Intent(this, MainActivity::class.java)
            .putExtra("action", action)
            .putExtra("callId", callId)
            .putExtra("chatId", chatId)

    fun stopAudioPlayback() {
        mediaPlayer?.run {
            stop()
            release()
        }
        // The field is cleared even when there was no player, so a later call never releases the
        // same player twice.
        mediaPlayer = null
    }

    fun startAudioRecording(result: MethodResult) {
        // The current time in the name gives each recording its own file in the cache.
        val file = File(cacheDir, "audio_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val mediaRecorder = MediaRecorder()
        // MediaRecorder throws unless source, format, encoder and file are set in this order
        // before prepare and start.
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            // A failed setup releases the recorder so the mic is not held, and the recorder fields
            // keep their old values.
            mediaRecorder.release()
            result.error("AUDIO_RECORD_FAILED", e.message, null)
            return
        }
        // The fields are set only after start succeeded.
        recorder = mediaRecorder
        recordingFile = file
        recordingStartTime = System.currentTimeMillis()
        result.success(null)
    }

    fun tryStartAction(result: MethodResult): Boolean {
        // Only one result can wait at a time. A second caller gets ALREADY_ACTIVE at once and the
        // first keeps its slot. true tells the caller to go on and ask for a permission or start
        // an activity.
        if (pendingResult != null) {
            result.error("ALREADY_ACTIVE", "Another action is in progress", null)
            return false
        }
        pendingResult = result
        return true
    }

    /**
     * Hands over the waiting result and empties the slot, so each result is answered at most once
     * and a new action may start.
     */
    private fun takePendingResult() = pendingResult.also { pendingResult = null }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty grantResults, as when the dialog is interrupted, counts as denied.
        val results = grantResults.map { it == PackageManager.PERMISSION_GRANTED }
        // Location needs coarse or fine; the others need all they asked for.
        val granted = results.isNotEmpty() &&
            if (requestCode == REQUEST_LOCATION_PERMISSION) results.any { it } else results.all { it }
        when (requestCode) {
            // The notification permission is answered with true or false, never with an error.
            REQUEST_NOTIFICATION_PERMISSION -> takePendingResult()?.success(granted)
            REQUEST_CAMERA_PERMISSION, REQUEST_AUDIO_PERMISSION, REQUEST_LOCATION_PERMISSION -> {
                val result = takePendingResult() ?: return
                when {
                    !granted -> result.error("PERMISSION_DENIED", "Permission denied", null)
                    requestCode == REQUEST_CAMERA_PERMISSION -> {
                        // The result waits on for the recorder's video.
                        pendingResult = result
                        startActivityForResult(Intent(this, VideoMessageRecorderActivity::class.java), REQUEST_VIDEO_RECORD)
                    }
                    // Audio goes straight on to recording, which answers the result itself.
                    requestCode == REQUEST_AUDIO_PERMISSION -> startAudioRecording(result)
                    else -> result.success(getLastLocation())
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes belong to no waiting action and are left alone.
        val requests = listOf(REQUEST_VIDEO_RECORD, REQUEST_PICK_IMAGE, REQUEST_PICK_MULTIPLE_IMAGES, REQUEST_PICK_DOCUMENT)
        if (requestCode !in requests) return
        val result = takePendingResult() ?: return
        // A cancelled pick or recording is answered with null, not an error.
        if (resultCode != RESULT_OK || data == null) {
            result.success(null)
            return
        }
        val clipData = data.clipData
        result.success(
            when {
                // The recorder activity returns its file's path in the "path" extra.
                requestCode == REQUEST_VIDEO_RECORD -> data.getStringExtra("path")
                // Single image and document picks give one cached path, or null when the intent
                // has no uri.
                requestCode != REQUEST_PICK_MULTIPLE_IMAGES -> data.data?.let { copyToCache(it) }
                // Several picked images come as clip data; a single one may come as data alone.
                clipData != null -> (0 until clipData.itemCount).map { copyToCache(clipData.getItemAt(it).uri) }
                else -> listOfNotNull(data.data).map { copyToCache(it) }
            },
        )
    }

    // Picked content may be readable only now, so it is copied into the cache under its own name and
    // the Dart side gets a plain path.
    private fun copyToCache(uri: Uri): String {
        // The provider's display name comes first, then the uri's last path segment, then
        // "picked". A cached file of the same name is overwritten.
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment
            ?: "picked"
        val file = File(cacheDir, name)
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.absolutePath
    }

    // The newest last-known fix over the enabled providers.
    fun getLastLocation(): Map<String, Double>? {
        // getProviders(true) lists only enabled providers, and those with no stored fix drop out;
        // with fixes at times 100 and 250, the one at 250 wins. The result is null when no
        // provider has a fix.
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        return manager.getProviders(true)
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { mapOf("latitude" to it.latitude, "longitude" to it.longitude) }
    }
}
