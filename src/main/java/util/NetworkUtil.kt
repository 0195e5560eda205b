/*
 * Maps the active network's transport and mobile subtype onto the codes in the doc comment,
 * through the deprecated NetworkInfo API.
 */
package util

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

/**
 * Current network type: 1 none, 2..5 = 2G..5G (or other mobile), 6 Wi-Fi.
 */
object NetworkUtil {
    @Suppress("DEPRECATION")
    @JvmStatic
    fun getNetworkType(ctx: Context): Int {
        // A missing ConnectivityManager counts as no network.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return 1
        val info = cm.activeNetworkInfo
        // No active network, or one that is not yet connected, gives 1.
        if (info == null || !info.isConnected) return 1
        if (info.type == ConnectivityManager.TYPE_WIFI) return 6
        // Any subtype not listed, such as UMTS or HSPA, falls to 3. A connected non-Wi-Fi
        // transport such as ethernet also goes through this switch and usually ends at 3.
        return when (info.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> 2
            TelephonyManager.NETWORK_TYPE_LTE -> 4
            TelephonyManager.NETWORK_TYPE_NR -> 5
            else -> 3
        }
    }
}
