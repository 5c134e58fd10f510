/*
 * Configures a share request so that, when it succeeds, the token in the returned payload is
 * written through messageDao.updateStatus for that message.
 */
package app.chat2

import co.quateto.core.model.SharedMessageData
import com.belbero.model.DataEnvelope
import com.belbero.networking.DataRequestBuilder

class ShareRequestConfigurer(
    private val repository: MessageRepository,
    private val messageId: Long
) : (DataRequestBuilder<DataEnvelope<SharedMessageData>>) -> Unit {

    fun configureRequest(builder: DataRequestBuilder<DataEnvelope<SharedMessageData>>) {
        builder.setOnSuccessBlock {
            repository.messageDao.updateStatus(messageId, it.payload.data.token)
        }
    }

    /**
     * Lets the instance be passed wherever a builder-configuring function is expected.
     */
    override fun invoke(builder: DataRequestBuilder<DataEnvelope<SharedMessageData>>) {
        configureRequest(builder)
    }

}
