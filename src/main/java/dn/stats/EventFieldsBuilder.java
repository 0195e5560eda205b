/*
 * Assembles a flat JSON object of device, install, channel and network attributes. Almost all
 * values come from the DeviceInfo singleton, and the group and campaign values come from Utils.
 * The object ends with an empty "events" array. Each buildFields call returns a new object. The
 * lazily created singleton holds no other state.
 */
package dn.stats;

import com.vimedia.core.kinetic.common.param.Utils;

import device.DeviceInfo;
import util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventFieldsBuilder {

    private static EventFieldsBuilder instance;

    private EventFieldsBuilder() {
    }

    /**
     * Creates the builder on the first call; later calls return the same object.
     */
    public static EventFieldsBuilder getInstance() {
        if (instance == null) {
            instance = new EventFieldsBuilder();
        }
        return instance;
    }

    /**
     * Every value is read at the moment of the call and nothing is cached, so a later call
     * reflects any change in DeviceInfo. If a put throws, the catch logs it and returns the partly
     * filled object, which then holds only the keys written before the failure.
     */
    public JSONObject buildFields() {
        JSONObject report = new JSONObject();
        try {
            // Each put replaces any earlier value under the same key, so a key written twice keeps
            // its last value.
            report.put("lsn", DeviceInfo.getInstance().getLsn());
            report.put("lsn_new", DeviceInfo.getInstance().getLsnNew());
            report.put("lsn_model", DeviceInfo.getInstance().getLsnModel());
            report.put("buy_id", DeviceInfo.getInstance().getBuyId());
            report.put("buy_act", DeviceInfo.getInstance().getBuyAct());
            report.put("is_wifi", DeviceInfo.getInstance().isWifi);
            report.put("imei", DeviceInfo.getInstance().getImei());
            report.put("idfa", DeviceInfo.getInstance().idfa);
            report.put("oaid", DeviceInfo.getInstance().getOaid());
            report.put("uuid", DeviceInfo.getInstance().uuid);
            report.put("gaid", DeviceInfo.getInstance().getGaid());
            report.put("umid", DeviceInfo.getInstance().getUmid());
            report.put("login_id", DeviceInfo.getInstance().getLoginId());
            report.put("android_id", DeviceInfo.getInstance().getAndroidId());
            report.put("userTag", DeviceInfo.getInstance().getUserTag());
            report.put("isNewUser", DeviceInfo.getInstance().isNewUser);
            report.put("appid", DeviceInfo.getInstance().appId);
            report.put("channel", DeviceInfo.getInstance().channel);
            report.put("sub_channel", DeviceInfo.getInstance().subChannel);
            report.put("pid", DeviceInfo.getInstance().pid);
            report.put("ver", DeviceInfo.getInstance().ver);
            report.put("os", DeviceInfo.getInstance().os);
            report.put("is_test_environment", DeviceInfo.getInstance().isTestEnvironment());
            // group_id and campaign_id are the only fields not taken from DeviceInfo; campaign_id
            // holds the value returned by getPlanId.
            report.put("group_id", Utils.getGroupId());
            report.put("campaign_id", Utils.getPlanId());
            report.put("os_version", DeviceInfo.getInstance().osVersion);
            report.put("brand", DeviceInfo.getInstance().brand);
            report.put("model", DeviceInfo.getInstance().model);
            report.put("city", DeviceInfo.getInstance().getCity());
            report.put("country", DeviceInfo.getInstance().country);
            report.put("wifissid", DeviceInfo.getInstance().getWifiSsid());
            report.put("carrier", DeviceInfo.getInstance().getCarrier());
            report.put("ip", DeviceInfo.getInstance().getIp());
            report.put("mac", DeviceInfo.getInstance().getMac());
            report.put("pn", DeviceInfo.getInstance().pn);
            report.put("active_flag", DeviceInfo.getInstance().getActiveFlag());
            report.put("retrytimes", DeviceInfo.getInstance().retryTimes);
            report.put("pid", DeviceInfo.getInstance().pid);
            // The empty array is written last, so a build that reaches this line always carries
            // the key even when no events are added.
            report.put("events", new JSONArray());
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are logged under the tj-dnstatistics tag and swallowed, so the method never
            // returns null.
            Logger.error("tj-dnstatistics", "getField " + e.getMessage());
        }
        return report;
    }
}
