package app.reply

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result

/**
 * A pending reply to a {@link MethodCall}.
 *
 * <p>This object guarantees that a reply is sent at most once, posted on the main thread.</p>
 */
class PendingResult constructor(result: Result?, val call: MethodCall? = null) {
  var result: Result? = result
    private set
  var done: Boolean = false
    private set

  fun notImplemented() {
    if (done) {
      return
    }
    // done is set before posting, so any later success, error or notImplemented call returns at
    // once.
    done = true
    val result = this.result
    this.result = null
    mainHandler.post { result?.notImplemented() }
  }

  fun success(`object`: Any?) {
    if (done) {
      return
    }
    done = true
    val result = this.result
    this.result = null
    mainHandler.post {
      // An IllegalStateException from a reply that was already submitted is swallowed.
      try {
        result?.success(`object`)
      } catch (e: IllegalStateException) {
        // the reply may already have been submitted
      }
    }
  }

  fun error(
    code: String, message: String? = null, details: Any? = null) {
    if (done) {
      return
    }
    done = true
    val result = this.result
    this.result = null
    mainHandler.post { result?.error(code, message, details) }
  }

  companion object {

    /**
     * A single Handler on the main looper is shared by all instances, so every reply runs on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

  }

}
