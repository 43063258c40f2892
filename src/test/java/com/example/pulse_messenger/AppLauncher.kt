package com.example.pulse_messenger

import channels.ChannelCall
import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import results.MethodResult

// The start. It plays the Dart side, which is not here: MainActivity runs under Robolectric, the
// permissions of -Dgrant are granted, each call of -Dcalls goes through methodChannel, and its reply
// and the activity it started are printed.
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grants = System.getProperty("grant", "").split(",").filter { it.isNotBlank() }
        shadowOf(activity.application).grantPermissions(*grants.map { if ("." in it) it else "android.permission.$it" }.toTypedArray())
        // Robolectric decodes no media: any file that exists plays as one second of sound.
        val source = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
        ShadowMediaPlayer.setMediaInfoProvider {
            if (File(source.get(it) as String).exists()) ShadowMediaPlayer.MediaInfo(1000, 0) else null
        }
        val calls = JSONArray(System.getProperty("calls", "[]"))
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val method = call.getString("method")
            val args = call.optJSONObject("args")
            val arguments = args?.keys()?.asSequence()?.associateWith { args.get(it) }
            activity.methodChannel.onMethodCall(
                ChannelCall(method, arguments),
                object : MethodResult {
                    override fun success(result: Any?) = println("$method -> $result")

                    override fun error(code: String, message: String?, details: Any?) =
                        println("$method -> error $code: $message")

                    override fun notImplemented() = println("$method -> not implemented")
                },
            )
            shadowOf(activity).nextStartedActivity?.let { println("  started $it") }
        }
    }
}
