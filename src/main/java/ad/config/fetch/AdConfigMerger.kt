/*
 * Applies the override configs in argument order, so a later override wins over an earlier one and
 * over the raw config.
 */
package ad.config.fetch

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Merges override configs (JSON) into a raw config: objects key by key, anything else replaced. */
object AdConfigMerger {
    fun merge(raw: String, vararg overrides: String): String {
        val base = JsonParser.parseString(raw)
        return overrides.fold(base) { acc, o -> mergeInto(acc, JsonParser.parseString(o)) }.toString()
    }

    private fun mergeInto(base: JsonElement, over: JsonElement): JsonElement {
        // A non-object on either side replaces the base outright, so an override array replaces a
        // base array instead of being appended to it.
        if (base !is JsonObject || over !is JsonObject) return over
        // Keys present on both sides recurse and new keys are added, changing base in place;
        // {a:{x:1}} merged with {a:{y:2}} gives {a:{x:1,y:2}}.
        over.entrySet().forEach { (k, v) -> base.add(k, base.get(k)?.let { mergeInto(it, v) } ?: v) }
        return base
    }
}
