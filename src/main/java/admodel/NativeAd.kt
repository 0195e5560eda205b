/*
 * Implementations return their native content as one string from detail().
 */
package admodel

/** An ad whose material is native content (title, text) rather than a ready view. */
interface NativeAd {
    fun detail(): String
}
