/*
 * Checks under Robolectric how PlatformChannelHandler completes each kind of target it wraps: key
 * event replies, factories, wake-lock intents, pending requests, scheduled futures, reply
 * callbacks and messaging results. task builds a finished TaskHandle with a chosen result, failure
 * flag and exception. Replies records every message sent back, so the tests compare whole lists.
 */
package app.platform

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.example.pulse_messenger.Reply
import core.ChannelReply
import core.OptionsMessage
import core.ReplyCallback
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import keyboard.KeyEventResponder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPowerManager
import registry.ComponentRegistry
import support.MessagingPlugin
import tasks.TaskHandle

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    private fun task(result: Any? = null, failed: Boolean = false, exception: Exception? = null) = object : TaskHandle {
        // A task fails only when failed is set; an exception alone does not make it fail.
        override fun isSuccessful() = !failed

        override fun getResult() = result

        override fun getException() = exception
    }

    private class Replies : ChannelReply {
        val sent = mutableListOf<Any?>()

        override fun reply(message: Any?) {
            sent.add(message)
        }
    }

    @Test
    fun keyEventReplyTellsTheResponderWhetherItWasHandled() {
        val told = mutableListOf<Boolean>()
        val responder = object : KeyEventResponder {
            override fun onHandled(handled: Boolean) {
                told.add(handled)
            }
        }
        // The handler built around the responder is itself the target of the outer handler, which
        // receives the replies.
        val reply = PlatformChannelHandler(7, PlatformChannelHandler(7, responder))
        reply.onKeyEventHandled(JSONObject("""{"handled": true}"""))
        reply.onKeyEventHandled(JSONObject("{}"))
        // A reply with handled true gives true; a reply without the key and a null reply both give
        // false.
        reply.onKeyEventHandled(null)
        assertEquals(listOf(true, false, false), told)
    }

    @Test
    fun factoryGivesItsInstance() {
        val instance = Any()
        assertSame(instance, PlatformChannelHandler(7, instance).getTarget(object : ComponentRegistry {}))
    }

    @Test
    fun completionReleasesTheWakefulIntentsLock() {
        val intent = Intent("sync")
        WakefulIntents.hold(RuntimeEnvironment.getApplication(), intent)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        // Kind 0 wraps the intent that WakefulIntents.hold marked, and completing its task must
        // release the lock well before the 60-second timeout.
        PlatformChannelHandler(0, intent).onComplete(task())
        assertFalse(lock.isHeld)
    }

    @Test
    fun completionFinishesPendingRequestsAndCancelsScheduledWork() {
        val request = PendingRequest(Intent())
        PlatformChannelHandler(1, request).onComplete(task())
        assertTrue(request.completion.isDone)

        val executor = Executors.newSingleThreadScheduledExecutor()
        val future = executor.schedule({}, 1, TimeUnit.HOURS)
        // The future is an hour away, so only cancellation can make isCancelled true here.
        PlatformChannelHandler(2, future).onComplete(task())
        assertTrue(future.isCancelled)
        executor.shutdown()
    }

    @Test
    fun replyCallbacksPutTheOutcomeFirstOrReportTheFailure() {
        val replies = Replies()
        PlatformChannelHandler(5, ReplyCallback(0, mutableListOf("v"), replies)).onComplete(task())
        val options = OptionsMessage("key", "app")
        // Kind 0 puts null before the values, and kind 3 puts the task's result first. Both share
        // one Replies, so sent keeps their order.
        PlatformChannelHandler(6, ReplyCallback(3, mutableListOf("v"), replies)).onComplete(task(options))
        PlatformChannelHandler(6, ReplyCallback(3, mutableListOf(), replies))
            .onComplete(task(failed = true, exception = IllegalStateException("boom")))
        assertEquals(listOf(listOf(null, "v"), listOf(options, "v"), listOf("IllegalStateException", "boom")), replies.sent)
    }

    @Test
    fun messagingResultAnswersTheTaskOrItsError() {
        val reply = Reply()
        PlatformChannelHandler(MessagingPlugin(), reply).onComplete(task("token"))
        PlatformChannelHandler(MessagingPlugin(), reply).onComplete(task(failed = true, exception = Exception("offline")))
        // Without an exception, the error has a null message and the details fall back to a
        // generic text.
        PlatformChannelHandler(MessagingPlugin(), reply).onComplete(task(failed = true))
        assertEquals(
            listOf(
                "token",
                listOf("firebase_messaging", "offline", mapOf("code" to "unknown", "message" to "offline")),
                listOf("firebase_messaging", null, mapOf("code" to "unknown", "message" to "An unknown error has occurred.")),
            ),
            reply.outcomes,
        )
    }
}
