/*
 * Contract for inserting a possibly null MetaText and exposing decorated suggestion lists.
 */
package chat.component

import app.items3.DecoratedItem
import kotlinx.coroutines.flow.Flow

interface ThreadInputHandler {

    fun insertText(text: MetaText?)

    val suggestions: Flow<List<DecoratedItem<*>>>
}
