/*
 * Reacts to each chat restriction emitted into a flow. A forbidden chat empties the messages data
 * source and never completes the shared deferred. Any other restriction hands the data source,
 * list, adapter and scroll listener to the chat screen and then completes that deferred.
 */
package messenger

import androidx.recyclerview.widget.RecyclerView
import app.items3.DecoratedItem
import app.items3.ScrollPositionListener
import adapter.ItemAdapter
import chat.component.ChatRestriction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.CompletableDeferred

class DataSourceCollector<T>(
    private val dataSource: MessagesDataSource,
    private val chatScreen: ChatScreen,
    private val recyclerView: RecyclerView,
    private val adapter: ItemAdapter<DecoratedItem<T>>,
    private val scrollListener: ScrollPositionListener,
    private val limit: CompletableDeferred<Boolean>
) : FlowCollector<ChatRestriction> {
    override suspend fun emit(value: ChatRestriction) {
        emitChat(value)
    }

    suspend fun emitChat(value: ChatRestriction) {
        when (value) {
            // A forbidden chat shows no messages
            is ChatRestriction.ForbiddenRestriction -> {
                dataSource.clear()
            }

            else -> {
                chatScreen.invokeSuperRestrictions(
                    dataSource = dataSource,
                    recyclerView = recyclerView,
                    adapter = adapter,
                    scrollListener = scrollListener
                )
                // Completing an already completed deferred returns false and changes nothing, so
                // later non-forbidden emissions leave it true.
                limit.complete(true)
            }
        }
    }
}
