/*
 * Fills a DataRequestBuilder for loading one client: it picks the flow block and registers a
 * success step that saves the loaded client.
 */
package client.repository

import com.belbero.model.contact.Client
import com.belbero.networking.DataRequestBuilder

class ByIdFlowRequest(
    private val liveData: Boolean,
    private val repository: ClientRepository,
    private val id: Long
) : (DataRequestBuilder<Client>) -> Unit {
    override fun invoke(builder: DataRequestBuilder<Client>) {
        // Only the liveData branch hands the repository and id to its flow block.
        if (liveData) {
            builder.setFlowBlock(false, ByIdFlowSuspend(repository, id))
        } else {
            builder.setFlowBlock(false, ByIdFlowSource())
        }
        builder.setOnSuccessBlock { ByIdResponseHandler(repository)(it) }
    }
}
