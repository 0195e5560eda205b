package device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.vimedia.core.kinetic.common.param.Utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import config.NetworkConfig;
import holder.ApplicationHolder;
import settings.Settings;
import util.NetworkUtil;
import util.Prefs;

/**
 * Device and app facts for the DN statistics header. collect() fills the fields; the getters read
 * live values (ids from Utils, user values from prefs, network facts from the system).
 */
public class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();

    public boolean isWifi;
    public String idfa = "";
    public String uuid = "";
    public int isNewUser;
    public String appId = "";
    public String channel = "";
    public String subChannel = "";
    public String pid = "";
    public String ver = "";
    public String os = "android";
    public String osVersion = Build.VERSION.RELEASE;
    public String brand = Build.BRAND;
    public String model = Build.MODEL;
    public String country = "";
    public String pn = "";
    public int retryTimes = 0;

    public static DeviceInfo getInstance() {
        return instance;
    }

    public void collect() {
        Context ctx = ApplicationHolder.getContext();
        uuid = Prefs.getString("mmkv_uuid", "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            Prefs.putString("mmkv_uuid", uuid);
        }
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (Prefs.getString("mmkv_first_day", "").isEmpty()) {
            Prefs.putString("mmkv_first_day", today);
        }
        isNewUser = today.equals(Prefs.getString("mmkv_first_day", "")) ? 1 : 0;
        isWifi = NetworkUtil.getNetworkType(ctx) == 6;
        appId = Settings.get().getAppId();
        channel = Utils.getChannel();
        subChannel = Utils.getSubChannel();
        pid = Settings.get().getPid();
        pn = ctx.getPackageName();
        country = Locale.getDefault().getCountry();
        try {
            ver = ctx.getPackageManager().getPackageInfo(pn, 0).versionName;
        } catch (Exception e) {
            ver = "";
        }
    }

    public String getLsn() {
        return Utils.get_lsn();
    }

    public String getLsnNew() {
        return Utils.get_c_lsn();
    }

    public String getLsnModel() {
        return Build.MODEL;
    }

    public String getBuyId() {
        return Utils.getBuyID();
    }

    public String getBuyAct() {
        return Utils.getBuyAct();
    }

    public String getImei() {
        return Utils.get_imei();
    }

    public String getOaid() {
        return Utils.get_oaid();
    }

    /** Google's advertising id needs Play services, which this app does not bundle. */
    public String getGaid() {
        return "";
    }

    /** Umeng's device id; the Umeng SDK is not part of this build, so there is none. */
    public String getUmid() {
        return "";
    }

    public String getAndroidId() {
        return Utils.get_androidid();
    }

    public String getLoginId() {
        return Prefs.getString("mmkv_login_id", "");
    }

    public String getUserTag() {
        return Prefs.getString("mmkv_user_account", "");
    }

    /** The city the DN config server placed this client in, if it said. */
    public String getCity() {
        return NetworkConfig.getInstance().config.optString("city");
    }

    @SuppressWarnings("deprecation")
    public String getWifiSsid() {
        try {
            WifiManager wifi = (WifiManager) ApplicationHolder.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi.getConnectionInfo().getSSID();
        } catch (Exception e) {
            return "";
        }
    }

    public String getCarrier() {
        TelephonyManager tm = (TelephonyManager) ApplicationHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    public String getIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no interface list: no address
        }
        return "";
    }

    public String getMac() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) return "";
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isTestEnvironment() {
        return Settings.get().isDebug();
    }

    public int getActiveFlag() {
        return Prefs.getInt("mmkv_active_flag", 0);
    }
}
