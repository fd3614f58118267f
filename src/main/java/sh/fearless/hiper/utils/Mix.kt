package sh.fearless.hiper.utils

/**
 * The map Hiper's calls take, from pairs: mix("q" to query, "page" to 2).
 */
fun mix(vararg pairs: Pair<String, Any?>): HashMap<String, Any?> = hashMapOf(*pairs)
