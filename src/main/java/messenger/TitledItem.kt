/*
 * Contract for items with a title that arrives as a flow and a plain subtitle.
 */
package messenger

import kotlinx.coroutines.flow.Flow

interface TitledItem {
    val title: Flow<CharSequence>

    val subtitle: CharSequence
}
