/*
 * Holds the latest result in a MutableStateFlow seeded with Unit and exposes it as two Flows of
 * Result<T>. Each Flow stacks a wrapper that drops Unit under one that casts the remaining values.
 * emitSuccess and emitFailure both go through emitRaw, which schedules the idle reset before
 * writing. The reset job runs in a ScopeHolder whose MainScope is created on first use.
 */
package app.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * 结果状态流: 发送成功/失败结果, Unit 表示空闲状态且不会被下游收到.
 * 开启 leakGcEnabled 时, 每次发送后延迟 delayMillis 重置为空闲状态.
 * */
class ResultCompleteFlow<T : Any>(private val leakGcEnabled: Boolean = false) {

    companion object Factory {
        fun createDefault(): ResultCompleteFlow<Any> {
            return ResultCompleteFlow()
        }
    }

    /**
     * Typed Any so it can hold either the idle Unit or a Result. As a StateFlow, it does not pass
     * a value equal to the current one on to collectors again.
     */
    private val stateFlow = MutableStateFlow<Any>(Unit)

    // 对资源进行Gc
    var delayMillis: Long = 3_000L
        private set
    private val scopeHolder = ScopeHolder()

    /**
     * A new collector first gets the result currently held, if any, because the StateFlow replays
     * its value and only Unit is filtered out. After that it gets each later distinct result.
     */
    fun cancelableStateChangedFlow(): Flow<Result<T>> {
        return CancelableChangedMapFlow(
            CancelableChangedFlow(stateFlow)
        )
    }

    /**
     * drop(1) skips only the state the StateFlow replays on subscription (idle Unit or a result
     * already held), so the collector gets every result emitted after it subscribed.
     */
    fun firstStateCompletedFlow(): Flow<Result<T>> {
        return FirstCompletedMapFlow(
            FirstCompletedFlow(
                stateFlow.drop(1)
            )
        )
    }

    private fun performLeakGc() {
        if (!leakGcEnabled) return

        // The lock keeps cancel-and-replace together, so back-to-back emits leave one pending
        // reset. For example, with the default 3000 ms, emits at 0 ms and 1000 ms reset the state
        // to Unit at 4000 ms.
        synchronized(scopeHolder) {
            // 取消上一次的重置任务, 延迟后重置为空闲状态
            scopeHolder.job?.cancel()
            val job = scopeHolder.scope.launch {
                delay(delayMillis)
                stateFlow.tryEmit(Unit)
            }
            scopeHolder.job = job
        }
    }

    fun emitRaw(result: Result<T>): Boolean {
        // The reset is scheduled before the result is written.
        performLeakGc()
        return stateFlow.tryEmit(result)
    }

    fun emitFailure(ex: Exception?): Boolean {
        // A null exception becomes an IllegalStateException with the message "fail", so the
        // failure Result always carries a Throwable.
        val finalException = ex ?: IllegalStateException("fail")
        return emitRaw(Result.failure(finalException))
    }

    fun emitSuccess(data: T): Boolean {
        return emitRaw(Result.success(data))
    }

    class ScopeHolder {

        /**
         * Lazy, so MainScope is only created when an enabled reset first runs.
         */
        private val scopeLazy = lazy(
            ScopeSupplier
        )

        val scope by scopeLazy

        var job: Job? = null

        private object ScopeSupplier : () -> CoroutineScope {
            override fun invoke(): CoroutineScope {
                return MainScope()
            }
        }

    }

    class CancelableChangedFlow(
        private val upstream: Flow<Any?>
    ): Flow<Any?> {
        override suspend fun collect(collector: FlowCollector<Any?>) {
            upstream.collect(
                CancelableChangedCollector(collector)
            )
        }

        class CancelableChangedCollector(
            private val collector: FlowCollector<Any?>
        ): FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                // Drops the idle marker so downstream sees only results.
                if (value is Unit) return
                collector.emit(value)
            }
        }

    }

    class CancelableChangedMapFlow<T>(
        private val upstream: Flow<Any?>
    ): Flow<Result<T>> {
        override suspend fun collect(collector: FlowCollector<Result<T>>) {
            upstream.collect(
                CancelableChangedMapCollector(collector)
            )
        }

        class CancelableChangedMapCollector<T>(
            private val collector: FlowCollector<Result<T>>
        ): FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                // Every non-Unit value in stateFlow comes from emitRaw, so after the Unit filter
                // the cast to Result<T> matches.
                collector.emit(value as Result<T>)
            }
        }

    }

    /**
     * Filters the same way as CancelableChangedFlow, but here its upstream has already skipped the
     * replayed value.
     */
    class FirstCompletedFlow(
        private val upstream: Flow<Any?>
    ): Flow<Any?> {
        override suspend fun collect(collector: FlowCollector<Any?>) {
            upstream.collect(
                FirstCompletedCollector(collector)
            )
        }

        class FirstCompletedCollector(
            private val collector: FlowCollector<Any?>
        ): FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                if (value is Unit) return
                collector.emit(value)
            }
        }

    }

    class FirstCompletedMapFlow<T>(
        private val upstream: Flow<Any?>
    ): Flow<Result<T>> {
        override suspend fun collect(collector: FlowCollector<Result<T>>) {
            upstream.collect(
                FirstCompletedMapCollector(collector)
            )
        }

        class FirstCompletedMapCollector<T>(
            private val collector: FlowCollector<Result<T>>
        ): FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                collector.emit(value as Result<T>)
            }
        }

    }

}
