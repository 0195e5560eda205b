/*
 * Hands items from a LinkedList to a callback one at a time. The consumer receives the queue
 * itself, so it can call consumeNext to pull the next item.
 */
package app.flow

import callback.AdShowCallback
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConsumeQueue<T>(
    private val produces: LinkedList<T>,
    private val consumeScope: CoroutineScope,
    private val consumer: AdShowCallback<ConsumeQueue<T>, T>,
) {

    /**
     * Returns false for an empty list. True means an item was taken and a consumer launched, not
     * that the consumer has finished.
     */
    fun consumeNext(): Boolean {
        if (produces.isEmpty()) {
            return false
        }
        // poll 返回 null 时视为失败, 不交给 consumer
        return runCatching {
            produces.poll() ?: throw NullPointerException()
        }.onSuccess {
            consumeScope.launch {
                consumer.accept(this@ConsumeQueue, it)
            }
        }.isSuccess
    }

}
