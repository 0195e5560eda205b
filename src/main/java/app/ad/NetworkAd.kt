/*
 * Fills in BaseAd's doLoad and doShow for one adnet material. doLoad asks AdNetwork for a
 * material. doShow adds it to the container's view group. The network's show listener turns into
 * state changes and OpenCallback calls. Every state change is posted to AdConfigManager, and
 * destroy detaches the view and drops every reference.
 */
package app.ad

import admodel.AdInfo
import admodel.AdMeta
import admodel.AdState
import admodel.AdTrackInfo
import adnet.AdNetwork
import android.view.View
import android.view.ViewGroup
import api.OpenCallback
import config.AdConfig
import container.AdContainer
import com.mc.gates.ad_api.AdConfigManager

/** An ad of the "adnet" network: loads a material by its code and shows it as a view in the container. */
class NetworkAd(info: AdInfo) : BaseAd(info) {
    /**
     * Set when the network delivers and cleared by a lost bid or by destroy; isReady, getEcpm and
     * doShow all depend on it.
     */
    private var material: AdNetwork.Material? = null
    private var view: View? = null
    /**
     * Kept so the show events, which arrive later, can be passed on.
     */
    private var callback: OpenCallback? = null

    override fun doLoad(code: String, adConfig: AdConfig?): Boolean {
        AdNetwork.load(code, object : AdNetwork.LoadListener {
            override fun onLoaded(m: AdNetwork.Material) {
                material = m
                // The aid comes from the material, so it is set before the loaded callback fires.
                setAid(m.id)
                onAdLoaded(this@NetworkAd)
            }

            override fun onFailed(code: Int, msg: String) = onLoadFailed(code, msg)
        })
        // Returns true once the request has started; the outcome arrives later through onAdLoaded
        // or onLoadFailed.
        return true
    }

    override fun open(adMeta: AdMeta, adConfig: AdConfig?, adContainer: AdContainer, openCallback: OpenCallback): Boolean {
        // Stored before super.open, so it is in place even if showing starts inside that call.
        callback = openCallback
        return super.open(adMeta, adConfig, adContainer, openCallback)
    }

    override fun doShow(adMeta: AdMeta, adConfig: AdConfig?, adContainer: AdContainer): Boolean {
        // Without a material, whether never loaded or dropped after a lost bid, the show fails
        // with false.
        val m = material ?: return false
        getTiming().showedAt = getTiming().currentTime()
        view = AdNetwork.show(m, adContainer.getViewGroup(), object : AdNetwork.ShowListener {
            override fun onShown() {
                getTiming().impressedAt = getTiming().currentTime()
                setState(AdState.SHOWN)
                callback?.onShown()
            }

            override fun onClicked() {
                setState(AdState.CLICKED)
                callback?.onClicked()
            }

            override fun onClosed() {
                markClosed()
                // endedAt is copied from closedAt after markClosed, not taken from a fresh clock
                // reading.
                getTiming().endedAt = getTiming().closedAt
                setState(AdState.CLOSED)
                callback?.onClosed()
            }
        })
        return true
    }

    override fun isReady() = material != null
    /**
     * 0 when there is no material, for example before the load or after a lost bid.
     */
    override fun getEcpm() = material?.ecpm ?: 0

    /** A won bid keeps the material; a lost one gives it up. */
    override fun onBidSuccess(price: Int) = isReady()
    override fun onBidFail(code: Int, subCode: Int, errMsg: String): Boolean {
        // Dropping the material makes isReady false and doShow fail, so an ad that lost its bid
        // cannot be shown.
        material = null
        return true
    }

    /**
     * Every state change is posted as an AdTrackInfo with this ad as its data.
     */
    override fun onStateChanged(value: AdState) = AdConfigManager.getInstance().post(AdTrackInfo(this, value))

    override fun destroy() {
        // Removes the view from whatever parent holds it, then clears the references so the ad
        // keeps no material, view or callback.
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
        material = null
        callback = null
        super.destroy()
    }
}
