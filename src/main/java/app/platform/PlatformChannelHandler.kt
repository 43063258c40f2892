/*
 * Adapts one class to several callback interfaces. The kind number picks the role an instance
 * plays, and target holds the object that role works on. onMethodCall dispatches platform-channel
 * calls by name onto the host activity. runWork runs transactional jobs over event and metrics
 * tables. send posts a gzip-compressed JSON body over HTTP and maps the outcome to a status.
 * onComplete turns a finished task into a reply, a cancellation or a completion. Each role casts
 * target to its own type, so an instance must only be used through the interface that matches its
 * kind.
 */
package app.platform

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import backend.CctBackend
import backend.SendRequest
import backend.SendResponse
import channels.CallHandler
import channels.ChannelCall
import channels.ChannelResult
import channels.MessageReply
import com.example.pulse_messenger.MainActivity
import com.example.pulse_messenger.VideoMessageRecorderActivity
import com.example.pulse_messenger.VideoPlayerActivity
import components.InstanceFactory
import core.AppInitResponse
import core.OptionsMessage
import core.ReplyCallback
import encoders.EncodingFailure
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import json.JsonObjectWriter
import keyboard.KeyEventResponder
import metrics.DropReason
import org.json.JSONException
import org.json.JSONObject
import persistence.EventDatabase
import protocol.UploadResponse
import readers.DroppedEventReader
import registry.ComponentRegistry
import results.MethodResult
import support.Logging
import support.MessagingPlugin
import support.NotificationApi
import sync.GuardedWork
import tasks.TaskCompleteListener
import tasks.TaskHandle
import transport.StoreQuery
import transport.TransportTarget
import uploads.ContextScheduler
import uploads.EventUploader

// One class serves several callbacks; kind selects which one an instance stands for.
class PlatformChannelHandler(@JvmField val kind: Int, @JvmField val target: Any?) :
    TaskCompleteListener,
    MessageReply,
    CallHandler,
    InstanceFactory,
    GuardedWork {

    /**
     * Builds an instance of kind 8 whose target is the method result; plugin is not stored. Kind 8
     * matches none of onComplete's numbered cases, so it reaches the else branch, which reports
     * the task outcome through that result.
     */
    constructor(plugin: MessagingPlugin, result: MethodResult) : this(8, result)

    /**
     * Reports whether the framework handled a key event. A null message, a missing "handled" key
     * or a non-boolean value all end up as handled = false, because the JSONException is logged
     * and swallowed.
     */
    override fun onKeyEventHandled(message: Any?) {
        // Two levels of indirection: this instance's target is another PlatformChannelHandler, and
        // that handler's target is the KeyEventResponder that receives the verdict.
        val handler = target as PlatformChannelHandler
        var handled = false
        if (message != null) {
            try {
                handled = (message as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (handler.target as KeyEventResponder).onHandled(handled)
    }

    /**
     * Entry point for calls from the platform channel, dispatched on the method name; target must
     * be the MainActivity. Every branch answers through methodResult cast to MethodResult, except
     * the branches that hand the result to activity.tryStartAction or startAudioRecording and then
     * return without a reply of their own. Names that match no branch get notImplemented.
     */
    override fun onMethodCall(methodCall: ChannelCall, methodResult: ChannelResult) {
        val activity = target as MainActivity
        // Both channel ids are read from the activity once, so that channel creation and channel
        // selection in showNotification use the same values.
        val CALLS_CHANNEL_ID = activity.CALLS_CHANNEL_ID
        val MESSAGES_CHANNEL_ID = activity.MESSAGES_CHANNEL_ID
        when (methodCall.method) {
            "getInitialNotificationAction" -> {
                (methodResult as MethodResult).success(activity.pendingCallData)
                // Clearing after replying makes the pending call data a one-shot value: a second
                // call gets null until the activity stores new data.
                activity.pendingCallData = null
            }
            "showNotification" -> {
                // Every argument may be absent. Only type changes behaviour, and any value other
                // than "call" is treated as a message. A missing title or body falls back to
                // defaults further down.
                val messageType = methodCall.argument<String?>("type")
                val title = methodCall.argument<String?>("title")
                val body = methodCall.argument<String?>("body")
                val callId = methodCall.argument<String?>("callId")
                val chatId = methodCall.argument<String?>("chatId")

                try {
                    // Notification channels exist only from Android O on. Both channels are
                    // registered on every call; registering an existing id again does not create a
                    // second channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // prepareChannel runs before each channel factory, so each channel object
                        // is built after its own preparation step.
                        NotificationApi.prepareChannel()
                        val messagesChannel = NotificationApi.messagesChannel(MESSAGES_CHANNEL_ID)
                        NotificationApi.prepareChannel()
                        val callsChannel = NotificationApi.callsChannel(CALLS_CHANNEL_ID)
                        manager.createNotificationChannel(messagesChannel)
                        manager.createNotificationChannel(callsChannel)
                    }

                    val isCall = messageType == "call"
                    val channelId = if (isCall) CALLS_CHANNEL_ID else MESSAGES_CHANNEL_ID
                    val smallIcon = if (isCall) {
                        android.R.drawable.sym_action_call
                    } else {
                        android.R.drawable.sym_action_chat
                    }

                    // From O on the builder must be bound to a channel id, or the notification is
                    // not shown. Older versions use the deprecated context-only constructor, and
                    // there the priority set below decides how prominent the notification is.
                    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationApi.builder(activity, channelId)
                    } else {
                        @Suppress("DEPRECATION")
                        Notification.Builder(activity)
                    }

                    builder.setCategory(if (isCall) Notification.CATEGORY_CALL else Notification.CATEGORY_MESSAGE)
                    builder.setVisibility(Notification.VISIBILITY_PUBLIC)

                    if (isCall) {
                        // High priority is only applied to calls. On O and later the importance of
                        // the channel is what counts instead.
                        builder.setPriority(Notification.PRIORITY_HIGH)
                    }

                    if (isCall) {
                        // Three intents for the same call differ only in their action word. They
                        // share flags so that an existing activity instance on top is reused and
                        // not stacked again.
                        val openIntent = activity.buildCallIntent("open", callId, chatId).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        }
                        val acceptIntent = activity.buildCallIntent("accept", callId, chatId).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        }
                        val declineIntent = activity.buildCallIntent("decline", callId, chatId).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        }

                        // FLAG_IMMUTABLE is required for PendingIntents on recent Android
                        // versions. FLAG_UPDATE_CURRENT refreshes the extras when a later call
                        // notification reuses the same request code.
                        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        // Each pending intent gets a distinct request code. Otherwise the system
                        // could treat the three as one PendingIntent that differs only in extras,
                        // and the buttons would all fire the same action.
                        val openPending = PendingIntent.getActivity(activity, 9201, openIntent, pendingFlags)
                        val acceptPending = PendingIntent.getActivity(activity, 9202, acceptIntent, pendingFlags)
                        val declinePending = PendingIntent.getActivity(activity, 9203, declineIntent, pendingFlags)

                        builder.setContentIntent(openPending)
                        // The same open intent also serves as the full-screen intent, so an
                        // incoming call can take over the screen, with true marking it as high
                        // priority.
                        builder.setFullScreenIntent(openPending, true)
                        // The decline action is added before the accept action, which fixes their
                        // order in the notification's action row.
                        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Отклонить", declinePending)
                        builder.addAction(android.R.drawable.sym_action_call, "Принять", acceptPending)
                    }

                    builder.setSmallIcon(smallIcon)
                    // A missing title falls back to a fixed app label, and a missing body to an
                    // empty text.
                    builder.setContentTitle(title ?: "WizME")
                    builder.setContentText(body ?: "")
                    builder.setAutoCancel(true)
                    builder.setWhen(System.currentTimeMillis())

                    val notification = builder.build()

                    val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The id comes from the clock folded into the int range, so each notification
                    // normally gets its own slot and does not replace the previous one. Example:
                    // 2147483650 % 2147483647 = 3, which then converts to the int 3.
                    notificationManager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
                    (methodResult as MethodResult).success(null)
                } catch (e: Exception) {
                    (methodResult as MethodResult).error("NOTIFICATION_FAILED", e.message, null)
                }
            }
            "playAudio" -> {
                // A null or empty path is answered with success(null) and plays nothing; the
                // current playback keeps running.
                val path = methodCall.argument<String?>("path")
                if (path.isNullOrEmpty()) {
                    (methodResult as MethodResult).success(null)
                    return
                }
                val player = MediaPlayer()
                try {
                    // Any earlier playback is stopped before the new source is prepared, so two
                    // players never sound at once. The completion listener uses the same call to
                    // clean up when the clip ends.
                    activity.stopAudioPlayback()
                    player.apply {
                        setDataSource(path)
                        setOnCompletionListener { activity.stopAudioPlayback() }
                        // prepare is synchronous and throws for an unreadable path or format.
                        // Control then jumps to the catch before start or the assignment below.
                        prepare()
                        start()
                    }
                    // The player is stored only after prepare and start succeed. A failure leaves
                    // mediaPlayer as stopAudioPlayback left it and releases the new player.
                    activity.mediaPlayer = player
                    (methodResult as MethodResult).success(null)
                } catch (e: Exception) {
                    // Releases the native resources of the player that never became current.
                    player.release()
                    (methodResult as MethodResult).error("AUDIO_PLAY_FAILED", e.message, null)
                }
            }
            "stopAudio" -> {
                // Stopping when nothing plays still succeeds, since the reply does not depend on
                // any playback state.
                activity.stopAudioPlayback()
                (methodResult as MethodResult).success(null)
            }
            "openVideo" -> {
                // An empty path is not an error: the call succeeds without opening the player
                // activity.
                val path = methodCall.argument<String?>("path")
                if (path.isNullOrEmpty()) {
                    (methodResult as MethodResult).success(null)
                    return
                }
                activity.startActivity(
                    Intent(activity, VideoPlayerActivity::class.java).putExtra("path", path),
                )
                (methodResult as MethodResult).success(null)
            }
            "getFilesDir" -> {
                (methodResult as MethodResult).success(activity.filesDir.absolutePath)
            }
            "openDocument" -> {
                // Answers true once a chooser has been started, and false for an empty path or for
                // any exception on the way.
                val path = methodCall.argument<String?>("path")
                if (path.isNullOrEmpty()) {
                    (methodResult as MethodResult).success(false)
                    return
                }
                try {
                    // Remote http(s) links are viewed as they are. Any other string is taken as a
                    // local file path and shared through the FileProvider.
                    val uri = if (path.startsWith("http://") || path.startsWith("https://")) {
                        Uri.parse(path)
                    } else {
                        val file = File(path)
                        // The authority must match a provider declared for this package.
                        // getUriForFile throws when the file lies outside that provider's
                        // configured paths, and the catch below then answers false.
                        val providerAuthority = "${activity.packageName}.fileprovider"
                        val contentUri = FileProvider.getUriForFile(activity, providerAuthority, file)
                        // MIME type from extension
                        val extension = file.extension.lowercase(Locale.ROOT)
                        // Unknown or missing extensions fall back to the wildcard type. Example:
                        // "Report.PDF" lowercases to "pdf", which the map resolves to
                        // application/pdf.
                        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                            ?: "*/*"
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(contentUri, mimeType)
                            // The read grant lets the chosen app open the content URI. Without it
                            // the receiver could not read the file.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        activity.startActivity(Intent.createChooser(intent, "Открыть файл"))
                        (methodResult as MethodResult).success(true)
                        // The local-file path answers and returns here, so the URL handling below
                        // only runs for http(s) links.
                        return
                    }
                    // For URL, try direct view
                    val defaultMime = "*/*"
                    // Remote links carry no known type, so the wildcard type is used and the
                    // chooser lists any viewer.
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, defaultMime)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    activity.startActivity(Intent.createChooser(intent, "Открыть файл"))
                    (methodResult as MethodResult).success(true)
                } catch (e: Exception) {
                    (methodResult as MethodResult).success(false)
                }
            }
            "openUrl" -> {
                // Blank strings are rejected here as well as empty ones, because a whitespace-only
                // URL cannot open.
                val url = methodCall.argument<String?>("url")
                if (url.isNullOrBlank()) {
                    (methodResult as MethodResult).success(false)
                    return
                }
                try {
                    // No explicit flags are needed, since this is started from the activity
                    // itself. If no app handles the URI, startActivity throws, and the catch
                    // answers false.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(intent)
                    (methodResult as MethodResult).success(true)
                } catch (e: Exception) {
                    (methodResult as MethodResult).success(false)
                }
            }
            "requestNotificationPermission" -> {
                // Notification permission is a runtime permission only from API 33 on. Earlier
                // versions grant it at install, so true is returned at once.
                if (Build.VERSION.SDK_INT < 33) {
                    (methodResult as MethodResult).success(true)
                    return
                }
                val permission = Manifest.permission.POST_NOTIFICATIONS
                if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    (methodResult as MethodResult).success(true)
                    return
                }
                // A false return ends the call with no permission request. The result has already
                // been passed to tryStartAction, and no reply is sent here.
                if (!activity.tryStartAction(methodResult as MethodResult)) return
                // The outcome is not sent here; it arrives through the activity's permission
                // callback under this request code.
                activity.requestPermissions(arrayOf(permission), activity.REQUEST_NOTIFICATION_PERMISSION)
            }
            "captureVideo" -> {
                val cameraPermission = Manifest.permission.CAMERA
                val audioPermission = Manifest.permission.RECORD_AUDIO
                // Recording needs both camera and microphone. If either is missing, both are
                // requested together, and recording does not start in this call.
                if (activity.checkSelfPermission(cameraPermission) != PackageManager.PERMISSION_GRANTED ||
                    activity.checkSelfPermission(audioPermission) != PackageManager.PERMISSION_GRANTED
                ) {
                    if (!activity.tryStartAction(methodResult as MethodResult)) return
                    activity.requestPermissions(
                        arrayOf(cameraPermission, audioPermission),
                        activity.REQUEST_CAMERA_PERMISSION,
                    )
                    return
                }
                // tryStartAction guards the recorder launch as well as the permission request, so
                // each path that starts a pending operation goes through it.
                if (!activity.tryStartAction(methodResult as MethodResult)) return
                activity.startActivityForResult(
                    Intent(activity, VideoMessageRecorderActivity::class.java),
                    activity.REQUEST_VIDEO_RECORD,
                )
            }
            "startAudioRecording" -> {
                val permission = Manifest.permission.RECORD_AUDIO
                // Without microphone permission the permission is requested instead of starting a
                // recording. The recording does not start automatically in this call.
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    if (!activity.tryStartAction(methodResult as MethodResult)) return
                    activity.requestPermissions(arrayOf(permission), activity.REQUEST_AUDIO_PERMISSION)
                    return
                }
                // With permission in place, the activity starts recording and answers the result
                // itself.
                activity.startAudioRecording(methodResult as MethodResult)
            }
            "stopAudioRecording" -> {
                val recorder = activity.recorder
                val file = activity.recordingFile
                // Stopping when no recording is active is a no-op that answers success(null).
                if (recorder == null || file == null) {
                    (methodResult as MethodResult).success(null)
                    return
                }
                try {
                    // stop must come before release: stop finalizes the output file, and release
                    // frees the recorder.
                    recorder.stop()
                    recorder.release()
                    // The elapsed time is clamped so that a clock that moved backwards gives 0 and
                    // not a negative duration. Example: start 10,000 and now 13,500 give 3,500 ms.
                    val durationMs = (System.currentTimeMillis() - activity.recordingStartTime)
                        .coerceAtLeast(0L)
                    (methodResult as MethodResult).success(mapOf("path" to file.absolutePath, "durationMs" to durationMs.toInt()))
                } catch (e: Exception) {
                    // MediaRecorder.stop throws when no valid data was recorded. The recorder is
                    // still released, so the mic is freed, and the partial file is removed.
                    recorder.release()
                    // Deleting the partial file keeps an unplayable recording from being reported
                    // or reused.
                    file.delete()
                    (methodResult as MethodResult).error(
                        "AUDIO_STOP_FAILED",
                        e.message,
                        null,
                    )
                } finally {
                    // The reset runs in finally, so after success or failure the next stop call
                    // sees no active recording and returns early.
                    activity.recorder = null
                    activity.recordingFile = null
                    activity.recordingStartTime = 0L
                }
            }
            "pickImages" -> {
                // Each picker first registers the pending result through tryStartAction. The
                // chosen URIs come back through the activity's result handling under the picker's
                // request code.
                if (!activity.tryStartAction(methodResult as MethodResult)) return
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/*"
                    // Lets the user select several images in one pick, unlike pickImage below.
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                activity.startActivityForResult(intent, activity.REQUEST_PICK_MULTIPLE_IMAGES)
            }
            "pickImage" -> {
                if (!activity.tryStartAction(methodResult as MethodResult)) return
                // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE only offers items that can be opened
                // as a stream.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/*"
                }
                activity.startActivityForResult(intent, activity.REQUEST_PICK_IMAGE)
            }
            "pickDocument" -> {
                if (!activity.tryStartAction(methodResult as MethodResult)) return
                // The wildcard type lets the user pick a document of any kind.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                activity.startActivityForResult(intent, activity.REQUEST_PICK_DOCUMENT)
            }
            "getLocation" -> {
                val permissions = arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
                // Either permission is enough, so coarse location alone counts as granted. Only
                // when both are missing are both requested.
                val hasPermission = permissions.any {
                    activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
                }
                if (!hasPermission) {
                    if (!activity.tryStartAction(methodResult as MethodResult)) return
                    activity.requestPermissions(permissions, activity.REQUEST_LOCATION_PERMISSION)
                    return
                }
                (methodResult as MethodResult).success(activity.getLastLocation())
            }
            else -> (methodResult as MethodResult).notImplemented()
        }
    }

    /**
     * Returns target for every kind; the registry argument is not consulted.
     */
    override fun getTarget(container: ComponentRegistry): Any? =
        target

    /**
     * Runs one job picked by kind: 12, 13 and 14 work on database tables inside a transaction, and
     * every other kind schedules stored transport contexts. The value returned depends on the job.
     */
    override fun runWork(): Any? =
        when (kind) {
            12 -> {
                // Collects the dropped-event counters into a metrics snapshot
                val store = target as EventDatabase
                // The snapshot starts with no time window, no global metrics and an empty source
                // list. The reader then fills it from the rows.
                val droppedEventCounts = DroppedEventCounts().apply {
                    this.timeWindow = null
                    this.sourceMetrics = ArrayList()
                    this.globalMetrics = null
                    this.namespace = ""
                }
                // Shared by the reader while the cursor is walked, so the counters for each source
                // end up in one entry.
                val countsBySource = HashMap<Any, Any>()
                val database = store.getDatabase()
                // The read runs inside a transaction so that all rows come from one consistent
                // state of the table.
                database.beginTransaction()
                try {
                    val result =
                        EventDatabase.withCursor(
                            database.rawQuery(
                                "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                                arrayOf<String>(),
                            ),
                            DroppedEventReader(store, countsBySource, droppedEventCounts, 3),
                        )
                    // Marked successful only after the cursor has been fully consumed. An
                    // exception skips this line, and endTransaction then rolls back.
                    database.setTransactionSuccessful()
                    result
                } finally {
                    database.endTransaction()
                }
            }

            13 -> {
                // Deletes events older than the clean-up age and records them as dropped
                val store = target as EventDatabase
                // Rows older than now minus the clean-up age count as expired. Example: time
                // 1,000,000 and an age of 600,000 give a cutoff of 400,000, so rows with
                // timestamp_ms below 400,000 go.
                val timestamp =
                    store.clock.getTime() - store.config.cleanUpAgeMs
                val database = store.getDatabase()
                database.beginTransaction()
                try {
                    // The count query and the delete share the same cutoff argument inside one
                    // transaction, so the recorded drops match the rows that are deleted.
                    val selectionArgs = arrayOf(timestamp.toString())
                    val cursor: Cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        selectionArgs,
                    )
                    cursor.use {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            // Each transport gets one dropped-event record holding the number of
                            // its expired events, before those rows are removed.
                            store.recordDropped(count, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    }
                    // delete returns the number of removed rows, which becomes this job's result.
                    val deleted =
                        database.delete(
                            "events",
                            "timestamp_ms < ?",
                            selectionArgs,
                        )
                    database.setTransactionSuccessful()
                    deleted
                } finally {
                    database.endTransaction()
                }
            }

            // The deletion of the counters and the new upload timestamp commit together, so
            // counters are never cleared without the time being stamped.
            14 -> {
                // Clears the dropped-event counters and stamps the upload time
                val store = (target as EventUploader).metricsStore
                val database = store.getDatabase()
                database.beginTransaction()
                try {
                    // Removes every dropped-event row, with no filter.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement(
                        "UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime(),
                    ).execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // This job has no result to report.
                null
            }

            else -> {
                // Schedules every stored transport context
                val contextScheduler = target as ContextScheduler
                @Suppress("UNCHECKED_CAST")
                val events =
                    contextScheduler.eventStore.inTransaction(StoreQuery(9)) as Iterable<TransportTarget>
                for (event in events) {
                    // Each stored context is handed to the scheduler with the same fixed
                    // arguments.
                    contextScheduler.scheduler.schedule(event, 1, false)
                }
                null
            }
        }

    /**
     * Posts one gzip-compressed JSON request and maps the outcome to a SendResponse. Failures
     * while connecting or writing become 500 or 400, redirects return the Location target, and a
     * 200 body is parsed for a wait time. IOExceptions raised after the body is written, such as
     * when the status is read, are passed to the caller.
     */
    @Throws(IOException::class)
    fun send(request: SendRequest): SendResponse {
        val backend = target as CctBackend
        val url = request.url
        val logTag = Logging.tag("CctTransportBackend")
        if (Log.isLoggable(logTag, Log.INFO)) {
            // The URL is logged only when INFO logging is enabled for this tag.
            Log.i(logTag, String.format("Making request to: %s", url))
        }
        val connection = (url.openConnection() as HttpURLConnection).also {
            it.connectTimeout = 30000
            // The connect timeout is fixed, while the read timeout comes from the backend.
            it.readTimeout = backend.readTimeout
            it.setDoOutput(true)
            // Automatic redirects are off, so 301, 302 and 307 reach the status check below and
            // are returned with their Location.
            it.setInstanceFollowRedirects(false)
            it.requestMethod = "POST"
            it.setRequestProperty(
                "User-Agent",
                "datatransport/3.1.9 android/",
            )
            // Declares a gzip body, which matches the GZIPOutputStream the body is written
            // through.
            it.setRequestProperty("Content-Encoding", "gzip")
            it.setRequestProperty("Content-Type", "application/json")
            it.setRequestProperty("Accept-Encoding", "gzip")

            val apiKey = request.apiKey
            if (apiKey != null) {
                // The API key header is sent only when the request has a key.
                it.setRequestProperty("X-Goog-Api-Key", apiKey)
            }
        }
        try {
            // Closing the gzip stream when use ends writes the gzip trailer and closes the
            // connection's output stream, so the request body is complete before the status is
            // read.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipOutputStream ->
                    val encoder = backend.encoder
                    val body = request.body
                    val bufferedWriter = BufferedWriter(
                        OutputStreamWriter(gzipOutputStream),
                    )
                    val config = encoder.config
                    // The writer is built from the encoder's configuration, so body objects are
                    // serialized with the registered object and value encoders and the fallback.
                    val jsonWriter =
                        JsonObjectWriter(
                            bufferedWriter,
                            config.objectEncoders,
                            config.valueEncoders,
                            config.fallbackEncoder,
                            config.ignoreNulls,
                        )
                    jsonWriter.writeValue(body)
                    jsonWriter.finish()
                    // Flushes the buffered writer into the gzip stream before the use blocks close
                    // the streams; data still in the buffer would otherwise be lost.
                    jsonWriter.writer.flush()
                }
            }
        } catch (connectException: ConnectException) {
            // ConnectException and UnknownHostException are subclasses of IOException. They are
            // caught first, so they map to 500 and not to the 400 of the general IOException
            // catch.
            Logging.error("CctTransportBackend", "Couldn't open connection, returning with 500", connectException)
            return SendResponse(500, null, 0L)
        } catch (unknownHostException: UnknownHostException) {
            Logging.error("CctTransportBackend", "Couldn't open connection, returning with 500", unknownHostException)
            return SendResponse(500, null, 0L)
        } catch (e: EncodingFailure) {
            Logging.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return SendResponse(400, null, 0L)
        } catch (e: IOException) {
            Logging.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return SendResponse(400, null, 0L)
        }
        // Reading the status code waits for the server's response. An IOException here is outside
        // the try above and goes to the caller.
        val responseCode = connection.responseCode
        if (Log.isLoggable(logTag, Log.INFO)) {
            Log.i(logTag, String.format("Status Code: %d", responseCode))
        }
        val contentType = connection.getHeaderField("Content-Type")
        // These headers are only logged. The gzip decision below reads Content-Encoding again from
        // the connection.
        Logging.debug("CctTransportBackend", "Content-Type: %s", contentType)
        val contentEncoding = connection.getHeaderField("Content-Encoding")
        Logging.debug(
            "CctTransportBackend",
            "Content-Encoding: %s",
            contentEncoding,
        )
        // 301, 302 and 307 are treated as redirects. Any other status that is not 200 is returned
        // with no redirect URL and a wait time of zero.
        return if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                SendResponse(responseCode, null, 0L)
            } else {
                val inputStream = connection.inputStream
                inputStream.use {
                    val bodyStream: InputStream =
                        if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                            GZIPInputStream(inputStream)
                        } else {
                            inputStream
                        }
                    bodyStream.use {
                        val response =
                            UploadResponse.parse(
                                BufferedReader(
                                    InputStreamReader(bodyStream),
                                ),
                            )
                        // Only the wait time from the parsed body is kept, and the status stays
                        // 200.
                        SendResponse(responseCode, null, response.waitMillis)
                    }
                }
            }
        } else {
            SendResponse(
                responseCode,
                URL(connection.getHeaderField("Location")),
                0L,
            )
        }
    }

    /**
     * Handles a finished task according to kind. Kinds 0, 1 and 2 finish some other work, kinds 5
     * and 6 reply over a channel, and any other kind reports to a MethodResult.
     */
    override fun onComplete(task: TaskHandle) {
        var message: String? = null
        when (kind) {
            // Ignores the task outcome and completes the wakeful intent held in target.
            0 -> WakefulIntents.complete(target as Intent)
            1 -> (target as PendingRequest).completion.complete(null)
            // Cancels the scheduled future without interrupting it if it is already running.
            2 -> (target as ScheduledFuture<*>).cancel(false)
            5 -> {
                // Kind 5 is for tasks with no value. On success a null goes in front of the
                // callback's values, the first slot of the reply, and the list is sent.
                val callback = target as ReplyCallback
                if (task.isSuccessful()) {
                    when (callback.kind) {
                        0 -> {
                            val list = callback.values
                            list.add(0, null)
                            callback.channelReply.reply(list)
                        }
                        1 -> {
                            val list = callback.values
                            list.add(0, null)
                            callback.channelReply.reply(list)
                        }
                        else -> {
                            val list = callback.values
                            list.add(0, null)
                            callback.channelReply.reply(list)
                        }
                    }
                } else {
                    // A failed task goes to the callback's failure path, whatever the callback's
                    // kind.
                    callback.fail(task.getException())
                }
            }
            6 -> {
                // Kind 6 puts the task's result at the front of the reply list. The callback's
                // kind chooses the type it is cast to: an options message for 3, a list for 4, an
                // app-init response otherwise.
                val callback = target as ReplyCallback
                if (task.isSuccessful()) {
                    val result = task.getResult()
                    when (callback.kind) {
                        3 -> {
                            val list = callback.values
                            list.add(0, result as OptionsMessage)
                            callback.channelReply.reply(list)
                        }
                        4 -> {
                            val list = callback.values
                            list.add(0, result as List<*>)
                            callback.channelReply.reply(list)
                        }
                        else -> {
                            val list = callback.values
                            list.add(0, result as AppInitResponse)
                            callback.channelReply.reply(list)
                        }
                    }
                } else {
                    callback.fail(task.getException())
                }
            }
            else -> {
                val result = target as MethodResult
                if (task.isSuccessful()) {
                    // The task's result goes to the caller as it is.
                    result.success(task.getResult())
                } else {
                    val exception = task.getException()
                    if (exception != null) {
                        message = exception.message
                    }
                    // The error details always carry the code "unknown" and a message. With no
                    // exception, message stays null as the error text, and the details hold a
                    // fixed fallback message.
                    val details = HashMap<String, Any?>()
                    details["code"] = "unknown"
                    if (exception != null) {
                        details["message"] = exception.message
                    } else {
                        details["message"] = "An unknown error has occurred."
                    }
                    // The error code is a fixed string, whatever the exception's type.
                    result.error("firebase_messaging", message, details)
                }
            }
        }
    }
}
