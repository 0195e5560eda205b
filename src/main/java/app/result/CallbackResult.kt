/*
 * Pairs a success flag with optional callback info. toMap returns both under fixed keys, with the
 * info null if unset.
 */
package app.result

class CallbackResult(val success: Boolean) {

  private var callbackInfo: String? = null

  constructor(success: Boolean, callbackInfo: String) : this(success) {
    this.callbackInfo = callbackInfo
  }

  fun toMap(): Map<String, Any?> {
    return mapOf("success" to success, "callbackInfo" to callbackInfo)
  }
}
