/*
 * Fetches the server time offset in the background and keeps retrying until it succeeds. doWork
 * asks OpenTimeManager for the difference. On failure it schedules a fresh copy of itself five
 * minutes later through enqueueDelayed, which keeps a single pending request under one unique name
 * and runs it only while the network is connected.
 */
package com.mc.gates.ad_api.manager.time.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import holder.ApplicationHolder
import java.util.concurrent.TimeUnit
import app.time.OpenTimeManager

/**
 * 后台拉取毫秒时间差
 */
class ServerTimeWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val manager = OpenTimeManager.getInstance()
        val diff = manager.requestServerTime()

        // Only a positive difference counts as success; zero or a negative value takes the retry
        // path.
        return if (diff > 0) {
            // 成功获取时间差
            Result.success()
        } else {
            // 失败则 5 分钟后重新入队
            enqueueDelayed(5 * 60 * 1000L)
            // Reports success even on failure, so the retry comes from the new request, not from
            // WorkManager's retry.
            Result.success()
        }
    }

    companion object {
        /**
         * 入队延迟任务（可用于 worker 内部在失败时重提交）
         */
        fun enqueueDelayed(delayMs: Long) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequestBuilder<ServerTimeWorker>()
                .setConstraints(constraints)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000L, TimeUnit.SECONDS)
                .build()

            WorkManager.getInstance(ApplicationHolder.getContext())
                .enqueueUniqueWork("ServerTimeWorker", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
