/*
 * Checks the helpers that turn method-call answers into channel replies. All of them feed one
 * recording MethodChannel.Result, which stores each answer as a string and, for success, notes
 * whether it ran on the main looper's thread. The final assertion on got fixes which answers
 * reached the channel and in what order.
 */
package flutter.result

import android.os.Looper
import app.reply.PendingResult
import app.result.CallbackResult
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import settings.Settings

@RunWith(RobolectricTestRunner::class)
class ResultHelpersTest {
    private val got = ArrayList<String>()
    private val channel = object : MethodChannel.Result {
        override fun success(result: Any?) { got.add("success $result on ${Thread.currentThread() == Looper.getMainLooper().thread}") }
        override fun error(code: String, msg: String?, details: Any?) { got.add("error $code $msg") }
        override fun notImplemented() { got.add("notImplemented") }
    }

    @Test
    fun resultHelpersAnswerTheChannel() {
        // A channel call: arguments from the MethodCall, answers straight to the channel.
        val call = MethodCallResult(MethodCall("query", mapOf("noResult" to true, "enabled" to false)), channel)
        // noResult true makes the call one-way, and enabled false reads back as isEnabled false.
        assertEquals(listOf(true, false), listOf(call.isOneWay, call.isEnabled))
        call.error("E1", "bad", null)
        val wrapper = ResultWrapper(channel, Settings.get(), true)
        // Built with Settings.get() and true, the wrapper has no x argument, reports enabled, and
        // is not one-way.
        assertEquals(listOf(null, true, false), listOf(wrapper.argument<Any>("x"), wrapper.isEnabled, wrapper.isOneWay))
        wrapper.success(1)

        // Batch items buffer their answers; one-way items add nothing.
        val batch = ArrayList<Map<String, Any>>()
        // appendResultTo adds {result=…} and appendErrorTo adds {error={code, data, message}}. The
        // delete item, built with true, is one-way and leaves the batch unchanged.
        MapCallResult(hashMapOf<String, Any>("method" to "insert"), false).apply { success(5); appendResultTo(batch) }
        MapCallResult(hashMapOf<String, Any>("method" to "update"), false).apply { error("E2", "no", 3); appendErrorTo(batch) }
        MapCallResult(hashMapOf<String, Any>("method" to "delete"), true).apply { success(6); appendResultTo(batch) }
        assertEquals("[{result=5}, {error={code=E2, data=3, message=no}}]", batch.toString())

        // PendingResult answers once, on the main thread.
        val pending = PendingResult(channel)
        // Answered from a background thread. The success is posted to the main looper, and the
        // later error is dropped because the result was already answered.
        Thread { pending.success("once"); pending.error("late") }.apply { start(); join() }
        // Runs the posted answer; before this, got holds no "success once".
        shadowOf(Looper.getMainLooper()).idle()
        // MapCallResult answers never reach the channel. Only E1, the wrapper's success and the
        // pending success do.
        assertEquals(listOf("error E1 bad", "success 1 on true", "success once on true"), got)

        assertEquals(mapOf("success" to true, "callbackInfo" to "ok"), CallbackResult(true, "ok").toMap())
    }
}
