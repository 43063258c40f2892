package support

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log

object NotificationApi {
    // Called before each channel is made; the channels need nothing prepared here.
    fun prepareChannel() {}

    fun messagesChannel(id: String) =
        NotificationChannel(id, "Messages", NotificationManager.IMPORTANCE_DEFAULT)

    // Calls ring at high importance and show in full on the lock screen.
    fun callsChannel(id: String) =
        NotificationChannel(id, "Calls", NotificationManager.IMPORTANCE_HIGH).apply {
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

    fun builder(context: Context, channelId: String) = Notification.Builder(context, channelId)
}

object Logging {
    // Android refuses log tags longer than 23 characters.
    fun tag(name: String) = name.take(23)

    fun error(tag: String, message: String, throwable: Throwable) {
        Log.e(tag(tag), message, throwable)
    }

    fun debug(tag: String, format: String, arg: Any?) {
        val logTag = tag(tag)
        if (Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, String.format(format, arg))
    }
}

// The messaging plugin a completion listener answers for; nothing is asked of it here.
class MessagingPlugin
