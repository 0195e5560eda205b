package logging

/** Well-known channels. */
object LogHub {
    @JvmField
    val AD = CacheStore.logger("ad")
}
