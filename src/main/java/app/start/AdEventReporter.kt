/*
 * Each reporter casts the Ad to BaseAd and lets it fill a parameter map. It adds a "take" duration
 * read from the ad's timing object, using a different accessor per event, and sends the map to
 * AdTracker.trackEvent under the "ad" scope. Click, close and impression also add the position
 * name when one is given. Drop, request-ok and request-end all go through reportRequest, which
 * sends ad_source_request with a result derived from the ad's state and timing.
 */
package app.start

import app.ad.BaseAd
import admodel.AdState
import api.Ad
import parameters.ParamMap

/**
 * 广告事件上报工具
 */
public object AdEventReporter {

    /**
     * 上报广告点击
     */
    fun reportClick(ad: Ad, showPositionName: String) {
        // The cast throws ClassCastException for any Ad that is not a BaseAd, and every reporter
        // here makes the same cast.
        val baseAd = ad as BaseAd
        val timing = baseAd.getTiming()

        val params = ParamMap<String, Any>()
        baseAd.fillReport(params)
        // For a click, take is the impression duration from the ad's timing.
        params.put("take", timing.getImpressionDuration())
        // An empty position name leaves ad_pos and space_id out; otherwise both keys carry the
        // same value.
        if (!showPositionName.isEmpty()) {
            params.put("ad_pos", showPositionName)
            params.put("space_id", showPositionName)
        }
        AdTracker.trackEvent("ad_click", "ad", params)
    }

    /**
     * 上报广告关闭
     */
    fun reportClose(ad: Ad, showPositionName: String) {
        val baseAd = ad as BaseAd
        val timing = baseAd.getTiming()
        val params = ParamMap<String, Any>()
        baseAd.fillReport(params)
        // For a close, take is the end duration.
        params.put("take", timing.getEndDuration())
        if (!showPositionName.isEmpty()) {
            params.put("ad_pos", showPositionName)
            params.put("space_id", showPositionName)
        }
        AdTracker.trackEvent("ad_close", "ad", params)
    }

    /**
     * 上报广告展示
     */
    fun reportImpression(ad: Ad, showPositionName: String) {
        val baseAd = ad as BaseAd
        val timing = baseAd.getTiming()
        val params = ParamMap<String, Any>()
        baseAd.fillReport(params)
        // For an impression, take is the show latency.
        params.put("take", timing.getShowLatency())
        if (!showPositionName.isEmpty()) {
            params.put("ad_pos", showPositionName)
            params.put("space_id", showPositionName)
        }
        AdTracker.trackEvent("ad_impression", "ad", params)
    }

    /**
     * 上报广告入库
     */
    fun reportInbound(ad: Ad) {
        val baseAd = ad as BaseAd
        val timing = baseAd.getTiming()
        val params = ParamMap<String, Any>()
        baseAd.fillReport(params)
        // Inbound reports the close duration as take and adds no position keys.
        params.put("take", timing.getCloseDuration())

        AdTracker.trackEvent("ad_inbound", "ad", params)
    }

    /**
     * Builds the ad_source_request event shared by reportDrop, reportRequestOk and
     * reportRequestEnd; take is the load duration.
     */
    private fun reportRequest(ad: Ad, dropReason: String) {
        val baseAd = ad as BaseAd
        val timing = baseAd.getTiming()
        val params = ParamMap<String, Any>()
        baseAd.fillReport(params)
        params.put("take", timing.getLoadDuration())


        // A LOAD_FAIL state reports "fail" with the timing's error code and message, and any
        // dropReason is ignored.
        if (baseAd.getState() == AdState.LOAD_FAIL) {
            params.put("request_result", "fail")
            //若请求失败，则传递错误信息
            params.put("result_code", timing.loadErrorCode.toString())
            params.put("result_info", timing.loadErrorMessage)
        } else {
            // A load that finished after a timeout (timeoutAt is 0 without one) wins over a drop
            // reason, so drop_reason is then not recorded.
            val result = if (timing.timeoutAt > 0 && timing.timeoutAt < timing.loadedAt) {
                "timeout_success"
            } else if (dropReason.isNotEmpty()) {
                params.put("drop_reason", dropReason)
                "drop"
            } else {
                "success"
            }
            params.put("request_result", result)
            // Every outcome other than a failed load, including "drop" and "timeout_success",
            // reports result_code 200.
            params.put("result_code", "200")
        }
        AdTracker.trackEvent("ad_source_request", "ad", params)
    }

    /**
     * 上报广告丢弃请求
     */
    fun reportDrop(ad: Ad, dropReason: String) {
        reportRequest(ad, dropReason)
    }

    /**
     * 上报广告请求成功
     */
    fun reportRequestOk(ad: Ad) {
        // An empty reason yields "success" or "timeout_success", so this sends the same event as
        // reportRequestEnd.
        reportRequest(ad, "")
    }

    /**
     * 上报广告请求结束
     */
    fun reportRequestEnd(ad: Ad) {
        reportRequest(ad, "")
    }
}
