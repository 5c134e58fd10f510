package app.keys

/**
 * All three factories build an identical NamedKey from the name alone.
 */
fun createKey(name: String): NamedKey = NamedKey(name)

fun createNamedKey(name: String): NamedKey = NamedKey(name)

fun createTaggedKey(name: String): NamedKey = NamedKey(name)
