/*
 * Both builders size a ParamMap to the pair count and copy the pairs in order, so a repeated key
 * keeps its last value.
 */
package util

import parameters.ParamMap

/** Builds event param maps. */
object ParamBuilder {
    fun of(vararg pairs: Pair<String, Any>): Map<String, Any> = ParamMap<String, Any>(pairs.size).apply { putAll(pairs) }
    fun build(vararg pairs: Pair<String, String>): ParamMap<String, String> = ParamMap<String, String>(pairs.size).apply { putAll(pairs) }
}
