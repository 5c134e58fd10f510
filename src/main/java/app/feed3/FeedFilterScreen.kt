/*
 * Holds one FeedPagingRepository built from the given filter, exposes it as contactItem, and
 * resets it when the host is cleared.
 */
package app.feed3

import app.feed2.FeedPagingRepository
import app.navigation.TaggedCoroutineHost
import co.quateto.core.model.FeedKindFilter

class FeedFilterScreen(filter: FeedKindFilter) : TaggedCoroutineHost() {
    private val item = FeedPagingRepository(filter)

    val contactItem: FeedPagingRepository
        get() = item

    override fun onCleared() {
        super.onCleared()
        item.reset()
    }

}
