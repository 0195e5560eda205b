/*
 * Holds the SDK's process-wide core state. Lifecycle hooks record the Application and the
 * activities, init starts the native layer once, and the ad, XYX and MM channel configs are kept
 * here. Configs are first read from a saved VigamePrefs.xml in attachBaseContext and replaced
 * later when native callbacks reach onCallbackResult, which forwards each event to the
 * CallbackListeners. MM outcomes also go to ResultListeners through notifyResult. The MM request
 * runs right away once nativeActive is set; before that, autoMmc defers it until init.
 */
package sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vimedia.core.kinetic.common.param.Utils;
import com.vimedia.core.kinetic.jni.ADNative;
import com.vimedia.core.kinetic.jni.CoreNative;
import com.vimedia.core.kinetic.jni.MmChnlManager;
import com.vimedia.core.kinetic.jni.NativeInit;
import com.vimedia.core.kinetic.jni.UmengNative;

import base.BaseManager;

import sdkinit.SdkInitializer;
import playservices.GoogleServicesChecker;
import util.Logger;
import util.Prefs;
import util.TaskScheduler;
import util.UiThread;
import startup.StartupHelper;
import config.AdConfig;
import config.AppInfo;
import config.MmChannelConfig;
import config.XyxConfig;
import moregames.MoreGamesHelper;
import nativelib.NativeLibResolver;
import activity.LauncherActivity;
import activity.SdkActivity;
import web.RewardDialog;
import web.WebPageLauncher;
import dialog.DialogManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CoreManager extends BaseManager
{
    /**
     * Final and parsed in place, while adConfig and mmChannelConfig are replaced by newly parsed
     * objects.
     */
    private final XyxConfig xyxConfig = new XyxConfig();
    private Application application = null;
    private Activity sdkActivity = null;
    private Activity currentActivity = null;
    /**
     * Set by init before any native setup runs. It blocks a second init, gates nativeSetActive on
     * pause and resume, and decides whether requestMmcOnStart asks for MM now or defers it.
     */
    private boolean nativeActive = false;
    /**
     * Makes requestMmc issue its native request at most once per instance.
     */
    private boolean mmcRequested = false;
    private boolean userAgreed = false;
    /**
     * Set when MM is requested before init; init then issues the request after native setup.
     */
    private boolean autoMmc = false;
    /**
     * True only if CoreNative.init and setLogFlag finished without an exception, unlike
     * nativeActive, which is set before them.
     */
    private boolean initialized = false;

    private ArrayList<CallbackListener> adCallbacks = new ArrayList<>();
    private AdConfig adConfig = null;
    private MmChannelConfig mmChannelConfig = null;
    /**
     * Update data held until an SdkActivity resumes, where it is shown and then emptied.
     */
    private HashMap<String, String> pendingUpdate = null;
    private boolean buyChannelFlag = false;
    private Vector<BuyChannelListener> buyChannelListeners = new Vector<>();
    /**
     * Receives MM outcomes: 1 on success, 0 on an expired, network or connection failure, and -1
     * from the timeout.
     */
    private Vector<ResultListener> resultListeners = new Vector<>();
    /**
     * Defaults to true and is passed to the native log flag during init.
     */
    private boolean logEnabled = true;

    public interface CallbackListener
    {
        void onCallback(CallbackType type, ResultCode ret);
    }

    public interface BuyChannelListener
    {
        void onResult(String buyChannel, String buyChannel2);
    }

    public interface ResultListener
    {
        void onResult(int status);
    }

    /**
     * Defers to BaseManager's per-class instance lookup, so every caller shares the same state.
     */
    public static CoreManager getInstance()
    {
        return (CoreManager) BaseManager.getInstance(CoreManager.class);
    }

    /**
     * Native config callback entry. cbtype and rc must be valid ordinals of CallbackType and
     * ResultCode, because they index values() when forwarded. For example, CTYPE_MM with SUCCESS
     * rereads mmChannelConfig and notifies ResultListeners with 1.
     */
    public void onCallbackResult(int cbtype, int rc)
    {
        Logger.debug("core-manager", "callBackResult  type = " + cbtype + " , result = " + rc);
        if (rc == ResultCode.SUCCESS.ordinal()) {
            if (cbtype == CallbackType.CTYPE_AD.ordinal()) {
                String s = CoreNative.nativeGetADCfg();
                // An empty native string keeps the config loaded earlier from the XML or an
                // earlier callback.
                if (!TextUtils.isEmpty(s)) {
                    adConfig = AdConfig.parse(s);
                }
            } else if (cbtype == CallbackType.CTYPE_XYX.ordinal()) {
                // Unlike the AD and MM branches, the XYX string is parsed without an empty check.
                xyxConfig.parse(CoreNative.nativeGetXYXCfg());
            } else if (cbtype == CallbackType.CTYPE_MM.ordinal()) {
                String s = CoreNative.nativeGetMMChl();
                if (!TextUtils.isEmpty(s)) {
                    mmChannelConfig = MmChannelConfig.parse(s);
                }
                notifyResult(1);
            }
        } else if (cbtype == CallbackType.CTYPE_MM.ordinal()
                && (rc == ResultCode.FAIL_EXPIRES.ordinal()
                || rc == ResultCode.FAIL_NET.ordinal()
                || rc == ResultCode.FAIL_CONNECT_ERROR.ordinal())) {
            notifyResult(0);
        }
        // Every callback, success or failure, is forwarded after the configs above are updated, so
        // a listener can already read the new config.
        Iterator<CallbackListener> it = adCallbacks.iterator();
        while (it.hasNext()) {
            CallbackListener cb = it.next();
            cb.onCallback(CallbackType.values()[cbtype], ResultCode.values()[rc]);
        }
    }

    /**
     * Calls each non-null ResultListener and swallows anything it throws, so one listener cannot
     * stop the rest. Only rc 1 empties the list; after 0 or -1 the same listeners are called again
     * on the next result.
     */
    private void notifyResult(int rc)
    {
        Iterator<ResultListener> it = resultListeners.iterator();
        while (it.hasNext()) {
            ResultListener listener = it.next();
            if (listener != null) {
                try {
                    listener.onResult(rc);
                } catch (Throwable e) {
                }
            }
        }
        if (rc == 1) {
            resultListeners.clear();
        }
    }

    /**
     * Must only run after native setup has started; requestMmcOnStart and init ensure this. When a
     * buy channel is already known, a timeout that reports -1 is also scheduled.
     */
    private void requestMmc()
    {
        if (mmcRequested) {
            return;
        }
        mmcRequested = true;
        CoreNative.nativeInitNetMMC();
        if (!TextUtils.isEmpty(Utils.getBuyChannel())) {
            scheduleMmcTimeout();
        }
    }

    /**
     * Matches only the exact channel string, unlike the substring test in isGoogleChannel.
     */
    private boolean isHuaweiGoogleChannel()
    {
        if (TextUtils.equals(Utils.getChannel(), "google_huawei")) {
            return true;
        }
        return false;
    }

    /**
     * After 4000 ms, sends -1 to whichever ResultListeners are still registered. Listeners already
     * removed by a success are not called.
     */
    private void scheduleMmcTimeout()
    {
        Logger.debug("core-manager", "timeoutMMCChange ");
        TaskScheduler.schedule(new Runnable() {
            public void run()
            {
                notifyResult(-1);
            }
        }, 4000L);
    }

    /**
     * The URL comes from the MmChnlManager value under the headline key.
     */
    public void showLatestNotice()
    {
        showNotice(MmChnlManager.getValueForKey("headline"), "最新公告");
    }

    public void openMoreGames()
    {
        MoreGamesHelper.getInstance().open(getTopActivity(), AppInfo.getInstance().getAppId());
    }

    public void showBonusRank()
    {
        // Uses getContext, which can fall back to the Application when no usable SdkActivity
        // exists.
        WebPageLauncher.getInstance().show(getContext(), MmChnlManager.getValueForKey("bonus"), "【最新排名】", "Bonus");
    }

    public void openUrl(String url)
    {
        // Skipped when no top activity is known; otherwise any activity that handles ACTION_VIEW
        // for the URL is started.
        if (null != getTopActivity()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            getTopActivity().startActivity(intent);
        }
    }

    public void openServiceCenter()
    {
        MoreGamesHelper.getInstance().openService(getTopActivity(), AppInfo.getInstance().getAppId());
    }

    /**
     * An SdkActivity is also kept separately and keeps priority in getTopActivity after another
     * activity becomes current.
     */
    public void setActivity(Activity ctx)
    {
        if (ctx instanceof SdkActivity) {
            sdkActivity = ctx;
        }
        currentActivity = ctx;
    }

    public void saveExtra(String str)
    {
        Prefs.putString("sdk_app_extra", str);
    }

    public void setAutoMmc(boolean isAuto)
    {
        autoMmc = isAuto;
    }

    /**
     * Stores and broadcasts the buy channel pair; an empty argument leaves its stored value
     * unchanged. For example, a first call with "abc" while nothing is stored schedules the
     * timeout, stores "abc", sends the sdk_b_ch event if AppInfo says buy channel, forces a native
     * MM and AD refresh, and passes "abc" to each listener.
     */
    public void setBuyChannel(String buyChannel, String buyChannel2, int flag)
    {
        Logger.debug("core-manager", "setBuyChannel   channel :" + buyChannel + "  , flag = " + flag);
        String originalChannel = Prefs.getString("buy_channel_key", "");
        // First assignment is judged by the value stored before this call, so the timeout is
        // scheduled only on the first non-empty channel.
        if (TextUtils.isEmpty(originalChannel) && !TextUtils.isEmpty(buyChannel)) {
            scheduleMmcTimeout();
        }
        if (!TextUtils.isEmpty(buyChannel)) {
            Prefs.putString("buy_channel_key", buyChannel);
        }
        if (!TextUtils.isEmpty(buyChannel2)) {
            Prefs.putString("buy_channel_key_2", buyChannel2);
        }
        Logger.debug("core-manager", "setBuyChannel   channel :" + buyChannel + "  , isBC = " + AppInfo.getInstance().isBuyChannel());
        if (AppInfo.getInstance().isBuyChannel()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("pid", Utils.get_prjid());
            map.put("buy_id", Utils.getBuyChannel());
            map.put("buy_act", Utils.getBuyChannel2());
            // error_flag is added only when the stored channel is the notMatch marker.
            if (TextUtils.equals(Prefs.getString("buy_channel_key", ""), "notMatch")) {
                map.put("error_flag", "" + flag);
            }
            // sdk_b_ch marks the first assignment, and sdk_b_ch1 marks any later change.
            UmengNative.event(TextUtils.isEmpty(originalChannel) ? "sdk_b_ch" : "sdk_b_ch1", map);
        }
        String channel = Prefs.getString("buy_channel_key", "");
        // A real channel forces native MM data and AD config refreshes; the notMatch marker does
        // not.
        if (!TextUtils.isEmpty(channel) && !TextUtils.equals(channel, "notMatch")) {
            CoreNative.forceUpdateMMData();
            ADNative.forceUpdateADCfg();
        }
        for (BuyChannelListener listener : buyChannelListeners) {
            if (listener != null) {
                // Listeners get the stored values; the arguments serve only as defaults when
                // nothing is stored.
                listener.onResult(Prefs.getString("buy_channel_key", buyChannel), Prefs.getString("buy_channel_key_2", buyChannel2));
            }
        }
    }

    /**
     * Writes the notMatch marker only while Utils.getNormalBuyID is empty.
     */
    public void setNotMatchBuyChannel(int flag)
    {
        if (TextUtils.isEmpty(Utils.getNormalBuyID())) {
            setBuyChannel("notMatch", "notMatch", flag);
        }
    }

    public void setLogEnabled(boolean enabled)
    {
        logEnabled = enabled;
    }

    public void setBuyChannelFlag(boolean flag)
    {
        buyChannelFlag = flag;
    }

    public void setPendingUpdate(HashMap<String, String> data)
    {
        pendingUpdate = data;
    }

    /**
     * Same activity bookkeeping as setActivity. A LauncherActivity also requests MM now, or defers
     * the request to init.
     */
    public void activityOnCreate(Activity ctx)
    {
        if (ctx instanceof SdkActivity) {
            sdkActivity = ctx;
        }
        currentActivity = ctx;
        if (ctx instanceof LauncherActivity) {
            requestMmcOnStart();
        }
        Logger.debug("core-manager", "activityOnCreate ");
    }

    public void activityOnPause(Activity ctx)
    {
        // Any activity's pause marks native inactive, but only once init has started the native
        // layer.
        if (nativeActive) {
            CoreNative.nativeSetActive(0);
            Logger.debug("core-manager", "nativeSetActive :0");
        }
    }

    /**
     * Every resumed activity becomes current, but native activation and the pending update apply
     * only to an SdkActivity.
     */
    public void activityOnResume(Activity ctx)
    {
        Logger.debug("core-manager", "activityOnResume :" + ctx.getLocalClassName());
        currentActivity = ctx;
        if (ctx instanceof SdkActivity) {
            sdkActivity = ctx;
            if (nativeActive) {
                CoreNative.nativeSetActive(1);
                Logger.debug("core-manager", "nativeSetActive :1");
            }
            if (pendingUpdate != null) {
                CoreNative.showUpdate(pendingUpdate);
                // The map is emptied rather than set to null, so a later SdkActivity resume passes
                // it to showUpdate again unless setPendingUpdate replaces it.
                pendingUpdate.clear();
            }
        }
    }

    /**
     * Must run before anything reads application, because readPrefsXml dereferences it. The cached
     * configs are loaded here, before applicationOnCreate.
     */
    public void applicationAttachBaseContext(Application app, Context base)
    {
        application = app;
        Utils.setContext(application);
        AppInfo.getInstance().setApplication(application);
        loadConfigs();
    }

    public void applicationOnCreate(Application app)
    {
        // Restores the saved agreement before SdkInitializer runs.
        userAgreed = Prefs.getBoolean("sdk_user_agreed", false);
        SdkInitializer.getInstance().init(app);
    }

    /**
     * Returns the text of the first element named rootName anywhere under the root of
     * VigamePrefs.xml in the files directory. Returns null when the file is missing or unparsable,
     * or when the element is absent.
     */
    private String readPrefsXml(String rootName)
    {
        String xmlPath = this.application.getFilesDir().getAbsolutePath() + File.separator + "VigamePrefs.xml";
        File xmlFile = new File(xmlPath);
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = null;
        try (FileInputStream inputStream = new FileInputStream(xmlFile)) {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(inputStream);
            Element rootEl = document.getDocumentElement();
            Element element = (Element) rootEl.getElementsByTagName(rootName).item(0);
            if (element != null) {
                return element.getTextContent();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Seeds the configs from the saved XML so they are available before native callbacks arrive;
     * only non-empty text replaces a config.
     */
    void loadConfigs()
    {
        String adStr = readPrefsXml("ConfigAD2");
        if (adStr != null && adStr.length() > 0) {
            adConfig = AdConfig.parse(adStr);
        }
        String xyxStr = readPrefsXml("XYXCfg");
        if (xyxStr != null && xyxStr.length() > 0) {
            xyxConfig.parse(xyxStr);
        }
        String mmStr = readPrefsXml("MMChnl");
        if (mmStr != null && mmStr.length() > 0) {
            mmChannelConfig = MmChannelConfig.parse(mmStr);
        }
        // Listeners registered at this point get SUCCESS for AD and MM when those configs exist;
        // XYX is not announced.
        for (CallbackListener cb : adCallbacks) {
            if (adConfig != null) {
                cb.onCallback(CallbackType.CTYPE_AD, ResultCode.SUCCESS);
            }
            if (mmChannelConfig != null) {
                cb.onCallback(CallbackType.CTYPE_MM, ResultCode.SUCCESS);
            }
        }
        if (mmChannelConfig != null) {
            notifyResult(1);
        }
    }

    /**
     * A listener added after a channel is stored is called at once with the stored pair, and it
     * stays registered for later setBuyChannel calls.
     */
    public void addBuyChannelListener(BuyChannelListener listener)
    {
        if (listener != null) {
            buyChannelListeners.add(listener);
            if (!TextUtils.isEmpty(Prefs.getString("buy_channel_key", ""))) {
                listener.onResult(Prefs.getString("buy_channel_key", ""), Prefs.getString("buy_channel_key_2", ""));
            }
        }
    }

    public Application getApplication()
    {
        return application;
    }

    /**
     * Runs at most once, because nativeActive is set before native setup; if setup throws, later
     * calls still return early and initialized stays false.
     */
    public void init()
    {
        if (nativeActive) {
            return;
        }
        Logger.debug("core-manager", "init");
        // Non-Google channels count as agreed automatically; Google channels keep the agreement
        // restored from Prefs.
        if (!isGoogleChannel()) {
            setUserAgreed();
        }
        // For this channel with app type 0, GSEnable is stored when the availability check returns
        // 0; otherwise, including any reflection failure, GSDisable is stored.
        if (isHuaweiGoogleChannel() && Utils.get_app_type() == 0) {
            String extra = "GSDisable";
            // Query Google Play services availability through reflection
            try {
                Method getInstanceMethod = GoogleServicesChecker.class.getDeclaredMethod("getInstance");
                Object checker = getInstanceMethod.invoke(GoogleServicesChecker.class);
                Method isAvailableMethod = GoogleServicesChecker.class.getMethod("isGooglePlayServicesAvailable", Context.class);
                if (isAvailableMethod != null) {
                    Object result = isAvailableMethod.invoke(checker, application);
                    if (result instanceof Integer) {
                        if (((int) result) == 0) {
                            extra = "GSEnable";
                        }
                    }
                }
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
            Logger.debug("core-manager", "str_extra : " + extra);
            saveExtra(extra);
        }
        nativeActive = true;
        try {
            Utils.get_oaid();
            StartupHelper.start();
            String soName = "";
            if (AppInfo.getInstance().isNativeInit()) {
                try {
                    soName = NativeLibResolver.getInstance().resolve("libvigame.so");
                    // Strip the "lib" prefix and ".so" suffix to get the library key
                    if (soName.startsWith("lib") && soName.endsWith(".so")) {
                        // For example, "libvigame.so" becomes "vigame"; a name without both the
                        // prefix and the suffix is passed through unchanged.
                        soName = soName.substring(3);
                        soName = soName.substring(0, soName.length() - 3);
                    }
                    Logger.debug("core-manager", "so key:" + soName);
                    // A failure here is swallowed, and CoreNative.init still runs.
                    NativeInit.init(soName);
                } catch (Exception ex) {
                }
            }
            CoreNative.init();
            // Native logging is on when Java logging is enabled or when the DNSDK-NATIVE tag is
            // loggable at DEBUG.
            CoreNative.setLogFlag(logEnabled || Log.isLoggable("DNSDK-NATIVE", Log.DEBUG) ? 1 : 0);
            Logger.debug("core-manager", "init   ,autoMMC : " + autoMmc);
            initialized = true;
            // Issues the MM request that was deferred by requestMmcOnStart or setAutoMmc.
            if (autoMmc) {
                requestMmc();
            }
        } catch (Exception e) {
        }
        // Runs even when the native setup above failed.
        Utils.delaySetBuyChannel2();
    }

    public void showDialog(String content)
    {
        DialogManager manager = DialogManager.getInstance(getTopActivity());
        DialogManager.DialogBuilder builder = new DialogManager.DialogBuilder(content);
        builder.setCancelable(true);
        builder.setTouchOutside(true);
        manager.show(builder);
    }

    /**
     * Prefers the SdkActivity even if it is finishing or destroyed; getContext checks those states
     * instead.
     */
    public Activity getTopActivity()
    {
        if (sdkActivity != null) {
            return sdkActivity;
        }
        return getCurrentActivity();
    }

    public Context getContext()
    {
        // Falls back to the Application, which may be null before attachBaseContext.
        return (sdkActivity != null && !sdkActivity.isDestroyed() && !sdkActivity.isFinishing()) ? sdkActivity : application;
    }

    public Activity getCurrentActivity()
    {
        return currentActivity;
    }

    public MmChannelConfig getMmChannelConfig()
    {
        return mmChannelConfig;
    }

    /**
     * Returns the flag set by setBuyChannelFlag, not the stored channel; setBuyChannel checks
     * AppInfo's flag instead.
     */
    public boolean isBuyChannel()
    {
        return buyChannelFlag;
    }

    public void requestMmcOnStart()
    {
        if (nativeActive) {
            requestMmc();
        } else {
            setAutoMmc(true);
        }
    }

    /**
     * A substring test, so the exact channel matched by isHuaweiGoogleChannel also counts here.
     */
    public boolean isGoogleChannel()
    {
        String channel = Utils.getChannel();
        if (TextUtils.isEmpty(channel)) {
            return false;
        }
        return channel.contains("google");
    }

    public boolean isNativeActive()
    {
        return nativeActive;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public boolean isUserAgreed()
    {
        return userAgreed;
    }

    /**
     * Persisted so that applicationOnCreate restores it on the next launch.
     */
    public void setUserAgreed()
    {
        userAgreed = true;
        Prefs.putBoolean("sdk_user_agreed", true);
    }

    public void showActivityNotice()
    {
        showNotice(MmChnlManager.getValueForKey("activity"), "最新活动");
    }

    public void showNotice(String url, String title)
    {
        if (getTopActivity() != null) {
            WebPageLauncher.getInstance().show(getTopActivity(), url, title, "");
        }
    }

    public void showWebDialog(String url, String title)
    {
        if (getTopActivity() != null) {
            // The top activity is read again inside run on the UI thread, so it may differ from
            // the one checked here.
            UiThread.post(new Runnable() {
                @Override
                public void run()
                {
                    RewardDialog dialog = new RewardDialog(getTopActivity(), title, url);
                    dialog.setListener(new RewardDialog.RewardDialogListener() {
                        @Override
                        public void onAction(final String callback, final String param)
                        {
                            // Only giveReward and jumpTo are forwarded to native with their param;
                            // other action names are ignored.
                            if (callback.equals("giveReward")) {
                                CoreNative.nativeRewardFunc(param);
                            } else if (callback.equals("jumpTo")) {
                                CoreNative.nativeJumpFunc(param);
                            }
                        }

                        @Override
                        public void onShow(RewardDialog dialog)
                        {
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    public void openWebPage(String url)
    {
        if (getTopActivity() != null) {
            WebPageLauncher.getInstance().open(getTopActivity(), url);
        }
    }

}
