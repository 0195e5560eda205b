package app.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Base for SDK wrappers. Subclasses implement init, the Activity lifecycle hooks, pay and the
 * event variants.
 */
public abstract class SdkAdapter {

    /** 初始化SDK
     * @param context
     * @return bool true 初始化成功 false:初始化失败
     */
    public abstract boolean init(Context context);

    /**
     * Each lifecycle hook receives the Activity being created, paused, resumed or destroyed.
     */
    public abstract void onCreate(Activity context);

    public abstract void onPause(Activity context);

    public abstract void onDestroy(Activity context);

    public abstract void onResume(Activity context);

    public abstract void onActivityResult(Activity context, int requestCode, int resultCode, Intent data);
    /** 更新per LTV
     * @param amount LTV
     * @param orderID
     * @param paySetting
     * @param eventPrice
     */
    public abstract void pay(double amount, String orderID, int paySetting, double eventPrice, int level);

    /** 更新per LTV
     * @param amount LTV
     * @param paySetting
     */
    public abstract void pay(double amount, double eventPrice, int paySetting);

    public abstract void event(Context context, String eventName);

    /** 事件
     * @param context  Context
     * @param eventName  事件名称 如第一次次发放
     * @param params  参数列表
     */
    public abstract void event(Context context,String eventName, HashMap<String, String> params);

    /**
     * Optional hook that does nothing by default; override it only when the SDK tracks such
     * events.
     */
    public void trackEvent(Context context,String eventName, HashMap<String, String> params){

    }

    /** 事件
     * @param context  Context
     * @param eventName  事件名称 如第一次次发放
     * @param stringEvent  其他事件
     */
    public abstract void event(Context context,String stringEvent, String eventName);
}
