package app.keys

import org.koin.core.qualifier.StringQualifier

/**
 * All three factories build an identical StringQualifier from the name alone.
 */
object KeyFactory {

    fun createKey(name: String): StringQualifier = StringQualifier(name)

    fun createNamedKey(name: String): StringQualifier = StringQualifier(name)

    fun createTaggedKey(name: String): StringQualifier = StringQualifier(name)
}
