/*
 * Makes a new NetworkAd for each AdInfo; ProviderRegistry starts with it registered under "adnet".
 */
package app.callback

import admodel.AdInfo
import app.ad.NetworkAd

/** The provider of the "adnet" network (adnet.AdNetwork). */
object NetworkProvider : Provider {
    override val id = "adnet"
    override fun create(info: AdInfo) = NetworkAd(info)
}
