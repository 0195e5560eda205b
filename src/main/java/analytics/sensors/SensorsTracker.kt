/*
 * Binds user identity and sends a one-time install event through the Sensors Data SDK, recording
 * in a key-value store that install was sent. initSdk launches a coroutine that runs
 * InstallRunnable on each true install signal. Once that collection ends, it calls trackInstall
 * for each installReadyFlow value for up to 10 seconds. If that wait times out and tracking is
 * enabled, it calls trackInstall again without the permission check. trackInstall returns 1 when
 * install was already marked, 0 when the phone-state permission is missing, and 2 after sending.
 */
package analytics.sensors

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.mc.gates.ad_api.AppContext
import storage.Stores
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import holder.ApplicationHolder
import org.json.JSONObject
import java.util.Calendar

class SensorsTracker private constructor() {
    /**
     * Holds the track:install flag, which lets install be sent once across launches.
     */
    private val store = Stores.instance.storage().open("ev:sensors")

    fun bindUuid(uuid: String) {
        // An empty uuid is rejected before any SDK call, so identity and profile stay unchanged.
        if (uuid.isEmpty()) {
            SensorsConfig.getLogger().warn("teltenex", "empty uuid")
            return
        }
        SensorsDataAPI.sharedInstance().identify(uuid)
        SensorsDataAPI.sharedInstance().login(uuid)

        // profileSetOnce keeps the first value, so u_created_at records the first bind time, not
        // the latest one.
        SensorsDataAPI.sharedInstance().profileSetOnce("udid", uuid)
        SensorsDataAPI.sharedInstance().profileSetOnce("u_created_at", Calendar.getInstance().time)

        SensorsConfig.getLogger().info("teltenex", "bind uuid [$uuid], sdatdId:")
    }

    fun setProfile(json: JSONObject) {
        SensorsDataAPI.sharedInstance().profileSet(json)
    }

    fun initSdk() {
        val appContext = AppContext.instance

        appContext.scope.launch {

            appContext.installFlow.collect {
                //安装状态变为已启动
                if (it) {
                    InstallRunnable().run()
                }
            }

            // finished is 1 only if the block finishes within 10 seconds; on timeout result is null
            // and finished is 0.
            val result = withTimeoutOrNull(10 * 1000L) {
                appContext.installReadyFlow.collect {
                    trackInstall()
                }

                1
            }

            val finished = result ?: 0

            val config = SensorsConfig.getInstance()

            SensorsConfig.getLogger().info("", "track install [$finished, ${config.isEnabled()}]")

            //超时，并且已启用
            if (finished == 0 && config.isEnabled()) {
                // Passing false means a missing READ_PHONE_STATE grant no longer blocks the
                // install event after the wait.
                trackInstall(false)
            }
        }
    }


    fun trackInstall(checkPermission: Boolean = true): Int {
        // A nonzero stored value means install was already sent. For example, a second call after
        // a successful one returns 1 and sends nothing.
        val code = if (store.getInt("track:install", 0) != 0) 1
        else if (checkPermission && ContextCompat.checkSelfPermission(
                ApplicationHolder.getContext(), Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            0
        } else {

            val obj = JSONObject()
            obj.put("DownloadChannel", AppContext.instance.getChannelInfo().channel)

            SensorsDataAPI.sharedInstance().trackAppInstall(obj)

            SensorsConfig.getLogger().info("", "mark install")
            // The flag is set only after trackAppInstall returns, so an exception above leaves it
            // 0 and a later call tries again.
            store.setInt("track:install", 1)
            2
        }

        SensorsConfig.getLogger().info("trackInstall", "result: $code, pCheck: $checkPermission")

        return code
    }

    companion object {
        @JvmStatic
        private val instance = lazy {
            SensorsTracker()
        }

        @JvmStatic
        fun lazyInstance(): Lazy<SensorsTracker> {
            return instance
        }

        @JvmStatic
        fun getInstance(): SensorsTracker {
            return instance.value
        }
    }
}
