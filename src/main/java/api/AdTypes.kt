/*
 * Maps a raw type to its list index: splash 0, banner 1, interstitial 2, video 3, native 4. The
 * match is case-sensitive, so "Video" gives -1.
 */
package api

/** Raw ad type names and their numeric material types (-1 for an unknown name). */
object AdTypes {
    private val types = listOf("splash", "banner", "interstitial", "video", "native")
    fun code(rawType: String): Int = types.indexOf(rawType)
    fun isVideo(rawType: String) = rawType == "video"
}
