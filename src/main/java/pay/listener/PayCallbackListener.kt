/*
 * Receives a payment's outcome. onResult sorts a raw code into the three callbacks, e.g. 4000
 * calls onFailed(4000, msg).
 */
package pay.listener

/** Outcome of one payment. */
interface PayCallbackListener {
    fun onDone()

    fun onCancel()

    fun onFailed(code: Int, msg: String?)

    /**
     * A raw result in Alipay's resultStatus codes: 9000 paid, 6001 cancelled, anything else (such as
     * NPay's 0 for "no order data") failed.
     */
    fun onResult(code: Int, msg: String?) {
        when (code) {
            9000 -> onDone()
            6001 -> onCancel()
            else -> onFailed(code, msg)
        }
    }
}
