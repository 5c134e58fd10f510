/*
 * Holds one chat's search query and three result sources (unfiltered, files and links), all tied
 * to the host's job. Query changes are debounced and deduplicated, then passed to all three
 * sources together.
 */
package app.chat.search2

import app.chat.search.SearchMessagesDataSource
import app.chat2.SharedItemType
import app.coroutines.collectIn
import app.navigation.TaggedCoroutineHost
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

class SearchMessageViewModel(chatId: Long, query: String?) : TaggedCoroutineHost() {

    val query = MutableStateFlow(query.orEmpty())

    val allMessages = SearchMessagesDataSource(chatId, null, job)

    val filesMessages = SearchMessagesDataSource(chatId, SharedItemType.FILES, job)

    val linksMessages = SearchMessagesDataSource(chatId, SharedItemType.LINKS, job)

    init {
        // Edits less than 500 ms apart yield one update with the latest text.
        this.query
            .debounce(500)
            .distinctUntilChanged()
            .collectIn(scope) {
                allMessages.setQuery(it)
                filesMessages.setQuery(it)
                linksMessages.setQuery(it)
            }
    }
}
