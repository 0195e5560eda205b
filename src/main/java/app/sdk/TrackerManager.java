/*
 * Routes tracking events between per-channel TrackController objects and the EventListener
 * registered for each channel. Listeners are put in by channel first. init() then either starts
 * one controller per listener channel at once, or, when channel 0 has a listener, first runs a
 * channel -1 controller whose reported "launch" event starts the rest. Each controller calls back
 * through a TrackListener. Parsed configs are counted until every listener channel has one, which
 * fires completeCallback, and reported events are forwarded to that channel's listener. Lifecycle
 * calls fan out to every controller in the map.
 */
package app.sdk;

import android.app.Activity;
import android.text.TextUtils;

import util.Logger;
import util.Prefs;

import java.util.HashMap;
import java.util.Map;

import base.BaseManager;
import config.AppInfo;

public class TrackerManager extends BaseManager {

    private static final String TAG = "track-manager";

    /**
     * Returns the instance BaseManager.getInstance gives for this class, cast; getInstance() is an
     * alias.
     */
    public static TrackerManager obtain(){
        return (TrackerManager) BaseManager.getInstance(TrackerManager.class);
    }

    public static TrackerManager getInstance(){
        return obtain();
    }

    /**
     * Controllers keyed by channel; from init() until startTrackers() runs, it holds the channel
     * -1 controller.
     */
    private final HashMap<Integer,TrackController> trackers = new HashMap<>();
    private HashMap<Integer,EventListener> listeners = new HashMap<>();

    CompleteCallback completeCallback = null;
    /**
     * Channels whose config has been parsed; keying by channel makes a repeated callback for one
     * channel count once.
     */
    HashMap<Integer,Integer> reportedChannels = new HashMap<>();
    private boolean initialized = false;

    public interface CompleteCallback{
        void onComplete();
    }

    /**
     * Runs at most once, guarded by initialized. Old controllers, including channel -1, are
     * disabled before the map is cleared. One controller is made per listener key present at this
     * moment, so listeners put in later get none.
     */
    void startTrackers(){
        if(initialized){
            return;
        }
        initialized = true;
        if(trackers.size() > 0){
            for (TrackController tracker:trackers.values()){
                tracker.disableReport();
            }
        }
        trackers.clear();

        for (Integer channel: listeners.keySet()) {
            TrackController tracker = new TrackController(channel);
            tracker.setListener(new TrackController.TrackListener() {
                @Override
                public void onConfigParsed(int channel) {
                    reportedChannels.put(channel,1);
                    // Fires when the distinct parsed channels match the listener count: with
                    // listeners on 0 and 3, it fires after both have parsed. A callback assigned
                    // after that point is not called for it.
                    if(reportedChannels.size() == listeners.size() && completeCallback != null){
                        completeCallback.onComplete();
                    }
                }

                @Override
                public void onEventReported(String eventName, int channel, Map<String, String> keyValues) {
                    TrackerManager.obtain().dispatchEvent(eventName,channel,keyValues);
                }
            });
            trackers.put(channel,tracker);
            tracker.init();
        }

        // Channel 0 reports "launch" with null parameters once every controller has been created
        // and initialized.
        if(trackers.containsKey(0) && trackers.get(0) != null){
            Logger.log(TAG, "initOthers reyun report launch.");
            trackers.get(0).reportEvent("launch",null);
        }

    }

    void dispatchEvent(String eventName,int channel,Map<String,String> keyValues){
        // Events for a channel with no listener are dropped.
        if(listeners.size() > 0 && listeners.get(channel) != null){
            listeners.get(channel).onEvent(eventName,keyValues);
        }
    }

    public void putListener(int channel,EventListener listener){
        listeners.put(channel,listener);
    }

    public void addDefaultListener(EventListener listener){
        putListener(0,listener);
    }

    public interface EventListener{
        void onEvent(String eventName,Map<String,String> keyValues);
    }

    public void event(String code, HashMap<String, String> params){
        // Only this code with non-null params reaches the controllers; code itself must be
        // non-null because equals is called on it.
        if(code.equals("dnwx_ad") && params != null){
            Logger.log(TAG," event eventId: " + code);
            if(trackers.size() > 0){
                for (TrackController tracker : trackers.values()) {
                    tracker.checkAd(code, params);
                }
            }
        }
    }

    public void resume(){
        if(trackers.size() > 0){
            for (TrackController tracker:trackers.values()){
                tracker.resumeOnline();
            }
        }
    }

    public void onActivityDestroy(Activity activity){
        // Reporting is disabled only when the destroyed activity's local class name equals the
        // main activity name from AppInfo.
        if(activity != null
                && TextUtils.equals(activity.getLocalClassName(), AppInfo.getInstance().getMainActivityName())){
            if(trackers.size() > 0){
                Logger.log(TAG,"onDestroy.");
                for (TrackController tracker:trackers.values()){
                    tracker.disableReport();
                }
            }
        }
    }

    public void pause(){
        if(trackers.size() > 0){
            for (TrackController tracker:trackers.values()){
                tracker.pauseOnline();
            }
        }
    }

    public void init(){
        // With a channel 0 listener, startup waits for "launch" from channel -1; otherwise a
        // preference flag is written and the controllers start at once.
        if(listeners.containsKey(0)){
            // A temporary tracker on channel -1 waits for the launch event before starting the others
            TrackController reyun = new TrackController(-1);
            reyun.setListener(new TrackController.TrackListener() {
                @Override
                public void onConfigParsed(int channel) {

                }

                @Override
                public void onEventReported(String eventName, int channel, Map<String, String> keyValues) {
                    if(eventName.equals("launch")){
                        startTrackers();
                    }
                }
            });
            trackers.put(-1,reyun);
            reyun.init();
            reyun.checkLaunchCfg();
        }else{
            Prefs.putInt("wb_channel_got",1);
            startTrackers();
        }
    }

    /**
     * Pauses the controllers exactly as pause() does.
     */
    public void stop(){
        if(trackers.size() > 0){
            for (TrackController tracker:trackers.values()){
                tracker.pauseOnline();
            }
        }
    }

    public void setActiveFlag(int flag){
        Prefs.putInt("mmkv_active_flag",flag);
    }

    /** 0 (the default) lets the trackers report. */
    public int getActiveFlag(){
        return Prefs.getInt("mmkv_active_flag",0);
    }

    /** The SDK debug switch: debug-level log output on or off. */
    public void setDebug(boolean debug){
        Logger.setDebug(debug);
    }


}
