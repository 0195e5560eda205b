/*
 * An ad whose operations only log a "not support" warning under the AD log's "place" child. Load,
 * show and the bid callbacks return false, and getEcpm returns 0. doLoad and doShow return without
 * calling onLoadFailed or onShowFailed. A load therefore leaves the ad in LOADING, and the
 * callback gets only onLoadStart. Because isReady returns true, BaseAd.open reaches doShow and
 * then returns false without sending a show failure event.
 */
package app.ad

import admodel.AdMeta
import admodel.AdInfo
import logging.Logger
import logging.LogHub
import config.AdConfig
import container.AdContainer

class PlaceholderAd(
    ctxId: String,
    type: String,
    position: String
) : BaseAd(AdInfo(ctxId, "placeholder", position, type)) {
    override fun doLoad(code: String, adConfig: AdConfig?): Boolean {
        Logger.warn(
            LogHub.AD.child("place"),
            "load",
            "not support"
        )
        return false
    }

    override fun doShow(adMeta: AdMeta, adConfig: AdConfig?, adContainer: AdContainer): Boolean {
        Logger.warn(
            LogHub.AD.child("place"),
            "show",
            "not support"
        )
        return false
    }

    /**
     * Returning true sends BaseAd.open on to doShow instead of its own "isReady is false" failure
     * path.
     */
    override fun isReady(): Boolean {
        Logger.warn(LogHub.AD.child("place"), "ready", "not support")
        return true
    }

    override fun onBidSuccess(price: Int): Boolean {
        Logger.warn(
            LogHub.AD.child("place"),
            "bidSuc",
            "not support"
        )
        return false
    }

    /**
     * With 0 here, getFinalEcpm falls back to the expected eCPM from the AdInfo.
     */
    override fun getEcpm(): Int {
        Logger.warn(LogHub.AD.child("place"), "ecpm", "not support")
        return 0
    }

    override fun onBidFail(code: Int, subCode: Int, errMsg: String): Boolean {
        Logger.warn(
            LogHub.AD.child("place"),
            "bidFail",
            "not support"
        )
        return false
    }
}
