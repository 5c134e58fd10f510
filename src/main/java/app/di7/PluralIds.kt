package app.di7

import co.quateto.gap.R

/**
 * Plural words of the call rows.
 */
object PluralIds {
    val messages = R.plurals.messages_count_plural
}
