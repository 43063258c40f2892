/*
 * Drives MainActivity the way its method channel is called: each call hands a Reply to
 * onMethodCall, and Robolectric shadows check the notifications, started activities and results
 * that follow. A call that waits on a permission or an activity result is finished by calling
 * onRequestPermissionsResult or receiveResult, and only then is its Reply read. JUnit builds a new
 * activity for each test.
 */
package com.example.pulse_messenger

import android.Manifest.permission
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.net.Uri
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.VideoView
import channels.ChannelCall
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import results.MethodResult

// Records what a call answered; an empty list means the call still waits.
class Reply : MethodResult {
    /**
     * Every callback appends here; an error is stored as a [code, message, details] list, which is
     * why the tests read index 0 to get the error code.
     */
    val outcomes = mutableListOf<Any?>()

    override fun success(result: Any?) {
        outcomes.add(result)
    }

    override fun error(code: String, message: String?, details: Any?) {
        outcomes.add(listOf(code, message, details))
    }

    override fun notImplemented() {
        outcomes.add("notImplemented")
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Each read removes the next started intent from the shadow's queue, so reading it twice gives
     * different intents.
     */
    private val started get() = shadowOf(activity).nextStartedActivity

    /**
     * With no arguments the call still carries an empty map, not null.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) =
        Reply().also { activity.methodChannel.onMethodCall(ChannelCall(method, mapOf(*args)), it) }

    /**
     * The first child of the content frame is the view the activity set as its content.
     */
    private fun contentOf(screen: Activity) = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    private fun notifications() =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun callNotificationOpensTheAppWithItsCallDataOnce() {
        assertEquals(listOf(null), call("showNotification", "type" to "call", "callId" to "c1", "chatId" to "ch").outcomes)
        val notification = notifications().single()
        assertEquals(Notification.CATEGORY_CALL, notification.category)
        assertEquals(activity.CALLS_CHANNEL_ID, notification.channelId)
        assertEquals(listOf("Отклонить", "Принять"), notification.actions.map { it.title })

        // Starting a second activity from the notification's content intent acts out a tap on the
        // notification.
        val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent)
        val handler = opened.setup().get().methodChannel
        val first = Reply().also { handler.onMethodCall(ChannelCall("getInitialNotificationAction", null), it) }
        // The second read answers null because the first read used up the notification action.
        val second = Reply().also { handler.onMethodCall(ChannelCall("getInitialNotificationAction", null), it) }
        assertEquals(listOf(mapOf("action" to "open", "callId" to "c1", "chatId" to "ch")), first.outcomes)
        assertEquals(listOf(null), second.outcomes)

        // An action tapped while the app runs arrives as a new intent.
        controller.newIntent(shadowOf(notification.actions[1].actionIntent).savedIntent)
        // actions[1] is the second button, so the new intent is expected to read back as "accept".
        assertEquals("accept", (call("getInitialNotificationAction").outcomes[0] as Map<*, *>)["action"])
    }

    @Test
    fun messageNotificationIsPostedOnTheMessagesChannel() {
        call("showNotification", "title" to "Anna", "body" to "hi")
        val notification = notifications().single()
        assertEquals(activity.MESSAGES_CHANNEL_ID, notification.channelId)
        assertEquals("Anna", notification.extras.getString(Notification.EXTRA_TITLE))
        // actions is null when none were added, hence the fallback to 0.
        assertEquals(0, notification.actions?.size ?: 0)
    }

    @Test
    fun playAudioKeepsOnePlayerUntilStopped() {
        val file = File(activity.filesDir, "voice.m4a").apply { writeText("sound") }
        // Registers a one-second, error-free media description for this path so the shadow player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(1000, 0))
        assertEquals(listOf(null), call("playAudio", "path" to file.path).outcomes)
        assertTrue(activity.mediaPlayer!!.isPlaying)
        call("stopAudio")
        assertNull(activity.mediaPlayer)
        // A file that does not exist answers an error whose code is AUDIO_PLAY_FAILED rather than
        // success.
        assertEquals("AUDIO_PLAY_FAILED", (call("playAudio", "path" to "/missing.m4a").outcomes[0] as List<*>)[0])
    }

    @Test
    fun emptyPathsAndUrlsStartNothing() {
        // Empty input answers without starting anything: null for the media calls and false for
        // openDocument, and a URL of only whitespace also counts as empty.
        assertEquals(listOf(null), call("playAudio", "path" to "").outcomes)
        assertEquals(listOf(null), call("openVideo").outcomes)
        assertEquals(listOf(false), call("openDocument", "path" to "").outcomes)
        assertEquals(listOf(false), call("openUrl", "url" to " ").outcomes)
        assertNull(started)
    }

    @Test
    fun openVideoPlaysThePathInThePlayer() {
        call("openVideo", "path" to "/v.mp4")
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, started).setup().get()
        val videoView = contentOf(player) as VideoView
        assertEquals("/v.mp4", shadowOf(videoView).videoPath)
    }

    @Test
    fun getFilesDirAnswersTheAppsFilesDir() {
        assertEquals(listOf(activity.filesDir.absolutePath), call("getFilesDir").outcomes)
    }

    @Test
    fun openDocumentSharesFilesThroughTheProvider() {
        val file = File(activity.filesDir, "a.pdf").apply { writeText("%PDF") }
        assertEquals(listOf(true), call("openDocument", "path" to file.path).outcomes)
        // The started intent carries the viewing intent in EXTRA_INTENT, so the URI and flags are
        // read from that inner intent.
        val view = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // A file under filesDir is shared through the app's ".fileprovider" authority and its
        // "files" path.
        assertEquals("content://com.example.pulse_messenger.fileprovider/files/a.pdf", view.data.toString())
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A file outside the app's files directory is refused, while an https URL at 262 is passed
        // through as it is.
        assertEquals(listOf(false), call("openDocument", "path" to "/etc/hosts").outcomes)
        assertEquals(listOf(true), call("openDocument", "path" to "https://example.org/a.pdf").outcomes)
        assertEquals("https://example.org/a.pdf", started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)
    }

    @Test
    fun openUrlViewsTheUrl() {
        assertEquals(listOf(true), call("openUrl", "url" to "https://example.org").outcomes)
        assertEquals(Intent.ACTION_VIEW, started.action)
    }

    @Test
    fun notificationPermissionIsAskedOnceAtATime() {
        val asking = call("requestNotificationPermission")
        assertEquals(emptyList<Any?>(), asking.outcomes)
        // While the notification request waits, a second call that needs its own request is
        // refused with ALREADY_ACTIVE.
        assertEquals("ALREADY_ACTIVE", (call("pickImage").outcomes[0] as List<*>)[0])
        activity.onRequestPermissionsResult(activity.REQUEST_NOTIFICATION_PERMISSION, arrayOf(permission.POST_NOTIFICATIONS), intArrayOf(PERMISSION_DENIED))
        assertEquals(listOf(false), asking.outcomes)

        shadowOf(activity.application).grantPermissions(permission.POST_NOTIFICATIONS)
        // With the permission already held, the answer comes at once instead of waiting for a
        // callback.
        assertEquals(listOf(true), call("requestNotificationPermission").outcomes)
    }

    @Test
    fun captureVideoAnswersTheRecordedPath() {
        val reply = call("captureVideo")
        val both = arrayOf(permission.CAMERA, permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(activity.REQUEST_CAMERA_PERMISSION, both, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        val request = shadowOf(activity).nextStartedActivityForResult
        // Both grants are needed before the recorder activity is started for REQUEST_VIDEO_RECORD.
        assertEquals(activity.REQUEST_VIDEO_RECORD, request.requestCode)

        val recorder = Robolectric.buildActivity(VideoMessageRecorderActivity::class.java, request.intent).setup().get()
        val preview = contentOf(recorder) as SurfaceView
        val holder = shadowOf(preview).fakeSurfaceHolder
        // Robolectric creates no real surface, so the callbacks registered on the fake holder are
        // told by hand that the surface exists.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        preview.performClick()
        assertTrue(recorder.isFinishing)
        // Passes the recorder's result back to the main activity, which is what completes the
        // pending reply.
        shadowOf(activity).receiveResult(request.intent, shadowOf(recorder).resultCode, shadowOf(recorder).resultIntent)
        assertTrue((reply.outcomes.single() as String).endsWith(".mp4"))

        val refused = call("captureVideo")
        // One denial out of two is enough for the call to fail with PERMISSION_DENIED.
        activity.onRequestPermissionsResult(activity.REQUEST_CAMERA_PERMISSION, both, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals("PERMISSION_DENIED", (refused.outcomes[0] as List<*>)[0])
    }

    @Test
    fun audioRecordingStartsAfterPermissionAndStopsWithPathAndDuration() {
        val starting = call("startAudioRecording")
        activity.onRequestPermissionsResult(activity.REQUEST_AUDIO_PERMISSION, arrayOf(permission.RECORD_AUDIO), intArrayOf(PERMISSION_GRANTED))
        assertEquals(listOf(null), starting.outcomes)
        val path = activity.recordingFile!!.path
        // Stopping answers a map holding the recording's path and its duration in milliseconds.
        val stopped = call("stopAudioRecording").outcomes.single() as Map<*, *>
        assertEquals(path, stopped["path"])
        assertTrue(stopped["durationMs"] as Int >= 0)
        // A second stop with nothing recording answers null.
        assertEquals(listOf(null), call("stopAudioRecording").outcomes)

        // A recorder that captured nothing valid throws on stop; it is released all the same.
        @Suppress("DEPRECATION")
        val empty = object : MediaRecorder() {
            // Stands in for a recorder that captured nothing valid, so stop throws.
            override fun stop() = throw IllegalStateException("no valid data")
        }
        // The recorder and recordingFile fields are set directly, so the test does not have to go
        // through the permission flow.
        activity.recorder = empty
        activity.recordingFile = File(activity.cacheDir, "empty.m4a").apply { writeText("") }
        assertEquals("AUDIO_STOP_FAILED", (call("stopAudioRecording").outcomes.single() as List<*>)[0])
        // The recorder still ends up released after its stop throws.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(empty).state)
    }

    @Test
    fun pickedContentIsCopiedIntoTheCache() {
        val photo = Uri.parse("content://media/photo.jpg")
        val scan = Uri.parse("content://media/scan.png")
        // Registers the bytes that the content resolver returns for each URI, so the copies in the
        // cache can be checked by their text.
        shadowOf(activity.contentResolver).registerInputStream(photo, "jpg".byteInputStream())
        shadowOf(activity.contentResolver).registerInputStream(scan, "png".byteInputStream())

        val one = call("pickImage")
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals("jpg", File(one.outcomes.single() as String).readText())

        val many = call("pickImages")
        // A ClipData with two items stands for a multiple selection; the copies keep the names
        // photo.jpg and scan.png.
        val clip = ClipData.newRawUri("", photo).apply { addItem(ClipData.Item(scan)) }
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf("photo.jpg", "scan.png"), (many.outcomes.single() as List<*>).map { File(it as String).name })

        val cancelled = call("pickDocument")
        // A cancelled picker answers null rather than an error.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), cancelled.outcomes)
    }

    @Test
    fun getLocationAnswersTheNewestFixOnceEitherLocationPermissionIsGranted() {
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        // The GPS fix is at time 1 with latitude 51 and the network fix at time 2 with latitude
        // 52.
        for ((provider, time) in listOf(LocationManager.GPS_PROVIDER to 1L, LocationManager.NETWORK_PROVIDER to 2L)) {
            locations.setProviderEnabled(provider, true)
            locations.setLastKnownLocation(provider, Location(provider).apply { latitude = time + 50.0; longitude = 30.0; this.time = time })
        }
        val asking = call("getLocation")
        shadowOf(activity.application).grantPermissions(permission.ACCESS_COARSE_LOCATION)
        val both = arrayOf(permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION)
        // Coarse access alone is enough; the expected answer of latitude 52 is the network fix,
        // because its time of 2 is newer than the GPS fix's time of 1.
        activity.onRequestPermissionsResult(activity.REQUEST_LOCATION_PERMISSION, both, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(listOf(mapOf("latitude" to 52.0, "longitude" to 30.0)), asking.outcomes)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // Any method name the channel does not handle answers notImplemented.
        assertEquals(listOf("notImplemented"), call("sendSticker").outcomes)
    }
}
