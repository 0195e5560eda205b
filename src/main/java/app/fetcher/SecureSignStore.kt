/*
 * Gives subclasses a cached VipInfo sign. They can read the stored sign and its save time from
 * CacheReader, fetch a fresh sign from the API client, or save a sign together with the current
 * time. Each subclass supplies the two cache keys, so it keeps its own entry.
 */
package app.fetcher

import api.ApiClientHolder
import api.PayConfig
import storage.CacheReader
import com.mc.gates.ad_api.AppContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import logging.CacheStore
import logging.Logger
import pay.PayManager
import pay.model.VipInfo

abstract class SecureSignStore {

    protected suspend fun getLocalCacheTime(): Long {
        // The read runs on Dispatchers.IO, with 0L passed as the default time.
        return withContext(Dispatchers.IO) {
            CacheReader.getLong(timeKey, 0L)
        }
    }

    protected suspend fun getLocalSign(): VipInfo? {
        return CacheReader.getObject(signKey, VipInfo::class.java)
    }

    // 请求失败时返回 null
    protected suspend fun fetchSignFromServer(): VipInfo? {
        return PayManager::class.java.name.let {
            // The tag is PayManager's class name, and the request key is logged before the call.
            Logger.info(CacheStore.DEFAULT, it, "loadFromServer：${PayConfig.requestKey()}")
            try {
                // A null response also gives null, through the safe call on payload().
                ApiClientHolder.Companion.instance().fetchSign(PayConfig.requestKey())?.payload()
            } catch (e: Exception) {
                null
            }
        }
    }

    protected fun saveLocal(sign: VipInfo) {
        AppContext.Companion.instance().let {
            // The write is launched in the app scope on Dispatchers.Default, so the method returns
            // before anything is stored. The sign is written before its timestamp.
            it.appScope().launch(
                Dispatchers.Default,
            ) {
                CacheReader.putObject(signKey, sign)
                CacheReader.putLong(timeKey, System.currentTimeMillis())
            }
        }
    }

    abstract val timeKey: String

    abstract val signKey: String
}
