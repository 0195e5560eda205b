/*
 * Base class for fetchers that keep one ResponseWrap in CacheReader under configKey and its save
 * time under updateTimeKey. Subclasses supply the two keys and decide when to call each step.
 * Reads run off the caller's thread, loadFromServer turns every failure except cancellation into
 * null, and saveLocal writes in the background on the app scope.
 */
package app.fetcher

import api.ApiClientHolder
import api.PayConfig
import com.mc.gates.ad_api.AppContext
import storage.CacheReader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.CacheStore
import pay.PayManager
import pay.model.ResponseWrap

abstract class PayCachedDataFetch() {
    abstract val configKey: String
    abstract val updateTimeKey: String

    protected open suspend fun getLocalCacheTime(): Long {
        return withContext(Dispatchers.IO) {
            // The default of 0 means nothing has been saved yet, and such data always looks older
            // than any freshness window.
            CacheReader.getLong(updateTimeKey, 0)
        }
    }

    protected open suspend fun loadFromCache(): ResponseWrap? {
        return withContext(Dispatchers.Default) {
            CacheReader.getObject(configKey, ResponseWrap::class.java)
        }
    }

    protected open suspend fun loadFromServer(): ResponseWrap? {
        CacheStore.log(PayManager::class.java.name, "loadFromServer：${PayConfig.apiKey()}")

        try {

            return ApiClientHolder.instance.fetchConfig(PayConfig.apiKey())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 处理请求异常或解析异常等情况
            return null
        }
    }

    protected open fun saveLocal(responsePay: ResponseWrap) {
        // The caller returns before this write runs, so a read made right after may still see the
        // old data; the object is stored before its timestamp.
        AppContext.instance.appScope().launch(Dispatchers.Default) {
            CacheReader.putObject(configKey, responsePay)
            CacheReader.putLong(updateTimeKey, System.currentTimeMillis())
        }
    }


}
