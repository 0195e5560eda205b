package admodel

/** One state change of an ad, as handed to AdConfigManager's listeners. */
class AdTrackInfo(val data: AdData?, val state: AdState)
