/*
 * Holds payment configuration and order or VIP state for the app as a singleton, published through
 * two LiveData fields. init stores the Application, sets up CryptoManager, creates the shared AES
 * key, then waits for the teltenex id flow before starting both refreshes. Each refresh launches
 * on the app scope, checks its fetcher's cache, and loads on the IO dispatcher when needed.
 * getContext, versionName and requestOrderInfo read lateinit state, so init must run first.
 */
package pay

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.lifecycle.MutableLiveData
import teltenex.TeltenexCtl
import com.mc.gates.ad_api.AppContext
import crypto.CryptoManager
import app.fetcher.OrderSecureFetcher
import app.fetcher.PayFetcher
import logging.CacheStore
import pay.model.ResponseWrap
import pay.model.VipInfo
import javax.crypto.SecretKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PayManager {
    private lateinit var app: Application
    private var initialized = false

    val isInitialized: Boolean
        get() = initialized

    fun getContext(): Context {
        return app
    }

    private fun isPackageInstalled(packageName: String, context: Context): Boolean {
        val packageManager = context.packageManager

        // With flags 0, the method walks the full installed-application list and matches the exact
        // package name; an empty list yields false.
        val installedApps: List<ApplicationInfo> = packageManager.getInstalledApplications(0)

        for (appInfo in installedApps) {
            if (appInfo.packageName == packageName) {
                return true
            }
        }

        return false
    }

    val configLiveData = MutableLiveData<ResponseWrap>()

    val orderLiveData = MutableLiveData<VipInfo>()

    private fun loadPackageInfo(context: Context): PackageInfo? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_CONFIGURATIONS)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun asApplication(context: Context): Application {
        // An Application is kept as is; any other Context is resolved to its application context,
        // so the object keeps no Activity alive.
        return (context as? Application) ?: context.applicationContext as Application
    }

    private lateinit var commonAesKey: SecretKey

    /**
     * The value is resolved from the package manager on each read; a null versionName becomes an
     * empty string.
     */
    val versionName: String
        get() = loadPackageInfo(app)!!.versionName ?: ""

    fun init(context: Context) {
        CacheStore.log(PayManager::class.java.name, "PayManagerInit Start")
        app = asApplication(context)
        CryptoManager.setup(app)
        CryptoManager.configure(false)
        // Create common AES key
        commonAesKey = CryptoManager.createKey(
            "okok",
            "COMMON_AES_KEY_ALGORITHM",
            128
        )
        AppContext.getInstance().getAppScope().launch {
            // Both requests wait until the teltenex id flow emits, so init returns before any
            // config or order data is loaded.
            TeltenexCtl.getTeltenexIdSuccessOnceFlow().collect {
                requestUpdateConfig(true)
                requestOrderInfo(true)
                CacheStore.log(PayManager::class.java.name, "PayManagerInit end")
            }
        }
    }

    fun isWeChatInstalled(context: Context): Boolean {
        return isPackageInstalled("com.tencent.mm", context)
    }

    fun requestOrderInfo(isForceUpdate: Boolean) {
        CacheStore.log(PayManager::class.java.name, "requestOrderInfo")
        AppContext.getInstance().getAppScope().launch {
            val fetcher = OrderSecureFetcher(app, commonAesKey)
            // The cache state is always queried, even on a forced update
            val isCacheOutDate = fetcher.isCacheOutDate()
            // A null current value makes isVipActive() == false evaluate false. So with no prior
            // order and a fresh cache, no load happens unless forced.
            if (isForceUpdate || isCacheOutDate
                || orderLiveData.value?.isVipActive() == false
            ) {
                // The result is assigned after withContext returns to the launching coroutine's
                // dispatcher, not on the IO thread.
                orderLiveData.value = withContext(Dispatchers.IO) {
                    fetcher.load(isForceUpdate)
                }
            }
        }
    }

    fun requestUpdateConfig(isForceUpdate: Boolean) {
        CacheStore.log(PayManager::class.java.name, "requestUpdateConfig")
        AppContext.getInstance().getAppScope().launch {
            val fetcher = PayFetcher()
            val isCacheOutDate = fetcher.isCacheOutDate()
            if (isForceUpdate || isCacheOutDate
                || configLiveData.value?.hasData() == false
            ) {
                configLiveData.value = withContext(Dispatchers.IO) {
                    fetcher.load(isForceUpdate)
                }
            }
        }
    }
}
