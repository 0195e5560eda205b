/*
 * Runs ILoopWorker classes as WorkManager one-time jobs that reschedule themselves. enqueueWorker
 * stores a constraints callback per class name and enqueues a request carrying that name. doWork
 * loads the class by reflection, creates it, calls work() and onWorkResult(), and re-enqueues it
 * while shouldLoop() holds. Rescheduling reads loopConstraints, which exists only in process
 * memory; after a process restart it is empty and later runs get no constraints.
 */
package com.mc.gates.manager.worker

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import holder.ApplicationHolder
import callback.ParamCallback
import loopworker.ILoopWorker
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class ProxyWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "ProxyWorker"

        // The constraints each loop was last enqueued with, so its next runs keep them.
        private val loopConstraints = ConcurrentHashMap<String, ParamCallback<Constraints.Builder>>()

        /**
         * The empty lambda adds no constraints and also replaces any callback stored earlier for
         * this class.
         */
        fun <T : ILoopWorker> startWorker(clazz: Class<T>, delay: Long) {
            enqueueWorker(clazz,delay){
            }
        }

        fun <T : ILoopWorker> enqueueWorker(
            clazz: Class<T>,
            delay: Long,
            constraintsCallback: ParamCallback<Constraints.Builder>
        ) {
            loopConstraints[clazz.name] = constraintsCallback
            val constraintsBuilder = Constraints.Builder()
            constraintsCallback.accept(constraintsBuilder)
            val constraints = constraintsBuilder.build()
            //构造后台工作请求
            clazz.name.let { clazzName ->
                Log.i(TAG, "startWorker, clazzName:$clazzName delay:$delay")
                val data: Data =
                    Data.Builder().putString("key_clazz_name", clazzName).build()
                val workRequest: OneTimeWorkRequest =
                    OneTimeWorkRequest.Builder(ProxyWorker::class.java)
                        .setConstraints(constraints)
                        //设置延迟
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        //设置重做工作间隔时长，此处为秒
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.SECONDS)
                        .setInputData(data)
                        .build()

                // Using the class name as the unique work name with REPLACE leaves at most one
                // pending run per class: calling startWorker with 0 and then 5000 ms keeps only
                // the 5000 ms run.
                WorkManager.getInstance(ApplicationHolder.getContext()).enqueueUniqueWork(
                    clazzName,
                    ExistingWorkPolicy.REPLACE,
                    workRequest
                )
            }

        }

    }


    override suspend fun doWork(): Result {
        //后台工作要做的事
        //错误捕获
        //借助Kotlin标准库中的runCatching，进行错误捕获。和传统的try/catch相比，runCatching
        //的优势在于它属于一个函数，不需要再指定它所要捕获异常的类型，而且它是一个表达式，
        //可以直接产生返回值。
        var clazzName: String? = null
        var clazz: Class<*>? = null
        var loopWorker: ILoopWorker? = null
        val flag = runCatching {
            clazzName = inputData.getString("key_clazz_name")
            // The return here is non-local and leaves doWork at once, skipping both the getOrElse
            // block and rescheduling.
            if (clazzName.isNullOrEmpty()) {
                Log.i(TAG, "doWork error: clazzName is null",)
                return Result.failure()
            }
            // If the class cannot be found, the exception reaches getOrElse while loopWorker is
            // still null, so nothing is re-enqueued.
            clazz = Class.forName(clazzName!!)
            if (!ILoopWorker::class.java.isAssignableFrom(clazz!!)){
                Log.i(TAG, "doWork error: clazz:$clazz not superclass ILoopWorker",)
                return Result.failure()
            }
            // Needs an accessible no-arg constructor; any exception thrown here also ends the
            // loop, because loopWorker is not yet set.
            val newInstance = clazz!!.newInstance()
            if (newInstance !is ILoopWorker){
                Log.i(TAG, "doWork error: newInstance error",)
                return Result.failure()
            }
            loopWorker = newInstance
            //赋值成功执行loop
            val workResult = newInstance.work()
            Log.i(TAG, "doWork: workResult:$workResult")
            // onWorkResult is called before shouldLoop is checked below.
            loopWorker!!.onWorkResult(workResult)
            // This value becomes flag; success needs it to equal true, and any other value gives
            // failure even when the loop continues.
            workResult
        }.getOrElse { throwable->
            throwable.printStackTrace()
            // If work() or onWorkResult threw, loopWorker is already set, so a looping worker is
            // still rescheduled even though this run returns failure.
            loopWorker?.let{//still loop
                if(it.shouldLoop()){
                    val restartWorkDelay =
                        it.getRestartWorkDelay(true)
                    val delay = it.toDelayMillis(restartWorkDelay)
                    // Falls back to an empty callback when no constraints are stored for the
                    // class, such as after a process restart.
                    enqueueWorker(it::class.java, delay + 1, loopConstraints[it::class.java.name] ?: ParamCallback {})
                }
            }
            return Result.failure()
        }


        // Same rescheduling as the exception path, so a looping worker continues whether work()
        // returned true, returned false or threw.
        return loopWorker?.let{
            if(it.shouldLoop()){
                val restartWorkDelay =
                    it.getRestartWorkDelay(true)
                val delay = it.toDelayMillis(restartWorkDelay)
                enqueueWorker(it::class.java, delay + 1, loopConstraints[it::class.java.name] ?: ParamCallback {})
            }
            if (flag==true){
                Result.success()
            }else{
                Result.failure()
            }
        }?:Result.failure()
    }


}
