/*
 * Configures a channel list request so that, on success, each returned channel goes into the
 * channel cache keyed by id. It never adds a retry policy.
 */
package app.inbox3

import com.belbero.model.inbox.InboxChannel
import com.belbero.networking.DataRequestBuilder

class InboxChannelsRequestConfig(
    private val repository: InboxRepository,
) : (DataRequestBuilder<List<InboxChannel>>) -> Unit {

    override fun invoke(builder: DataRequestBuilder<List<InboxChannel>>) {
        builder.setOnSuccessBlock {
            val channelCache = repository.channelCache
            channelCache.putAll(
                it.payload
                    .map { channel -> channel.id to channel }
                    .toMap(),
            )
        }
    }
}
