/*
 * Collects a flow through success and error callbacks in place of try/catch.
 */
package net

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

object FlowHelper {
    /** Collects [source]: each value goes to [onSuccess], a failure to [onError]. */
    suspend fun <T> collectResult(source: Flow<T>, onError: (Throwable) -> Unit, onSuccess: (T) -> Unit) {
        // catch sees only upstream failures, so an exception thrown by onSuccess reaches the
        // caller.
        source.catch { onError(it) }.collect { onSuccess(it) }
    }
}
