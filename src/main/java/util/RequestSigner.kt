/*
 * Serializes and parses with one shared Gson that can be swapped at runtime; any failure becomes
 * null rather than an exception.
 */
package util

import com.google.gson.Gson

/** Turns request objects into the JSON the backends take, and back. */
object RequestSigner {
    @Volatile
    private var gson = Gson()

    fun setGson(gson: Gson) { this.gson = gson }
    /**
     * sign returns exactly what toJson returns; nothing is added to it.
     */
    fun sign(params: Any): String? = toJson(params)
    /**
     * A null object gives null without calling Gson.
     */
    fun toJson(obj: Any?): String? = obj?.let { runCatching { gson.toJson(it) }.getOrNull() }
    fun <T> fromJson(json: String, cls: Class<T>): T? = runCatching { gson.fromJson(json, cls) }.getOrNull()
}
