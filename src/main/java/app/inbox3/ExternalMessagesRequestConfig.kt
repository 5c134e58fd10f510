/*
 * Configures a data request for external messages. It adds the retry policy only when applyRetry
 * is true, then registers a success block that stores every returned message in the repository's
 * message cache, keyed by id.
 */
package app.inbox3

import com.belbero.model.inbox.ExternalMessage
import com.belbero.networking.DataRequestBuilder
import com.belbero.networking.applyRetryPolicy

class ExternalMessagesRequestConfig(
    private val applyRetry: Boolean,
    private val repository: InboxRepository,
) : (DataRequestBuilder<List<ExternalMessage>>) -> Unit {

    override fun invoke(builder: DataRequestBuilder<List<ExternalMessage>>) {
        if (applyRetry) {
            builder.applyRetryPolicy()
        }

        builder.setOnSuccessBlock {
            val messageCache = repository.messageCache
            messageCache.putAll(
                it.payload
                    .map { message -> message.id to message }
                    .toMap(),
            )
        }
    }
}
