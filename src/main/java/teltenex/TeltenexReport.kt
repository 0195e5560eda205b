/*
 * A plain mutable holder of the report's fields: all are nullable strings that start as null, so a
 * builder fills only the values it has.
 */
package teltenex

/** The attribution report: promotion data, device and app fields (see TeltenexCtl.buildReport). */
class TeltenexReport {
    /**
     * Fields prefixed with data hold promotion values, the phone and os fields and imei through
     * uuid describe the device, and the last four fields describe the app and its channel.
     */
    var dataCampaignId: String? = null
    var dataCallbackUrl: String? = null
    var dataUnionSite: String? = null
    var dataCtype: String? = null
    var dataCsite: String? = null
    var dataCallbackParam: String? = null
    var dataAdvertiserId: String? = null
    var dataCid: String? = null
    var phoneBrand: String? = null
    var phoneManufacturer: String? = null
    var phoneModel: String? = null
    var osType: String? = null
    var osVersion: String? = null
    var imei: String? = null
    var oaid: String? = null
    var androidId: String? = null
    var mac: String? = null
    var gaid: String? = null
    var ip: String? = null
    var ua: String? = null
    var uuid: String? = null
    var promotionPlatform: String? = null
    var appId: String? = null
    var appName: String? = null
    var apkChannel: String? = null
}
