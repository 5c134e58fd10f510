/*
 * Serializable page of Client items paired with its total-count meta block.
 */
package co.quateto.core.model

import com.belbero.model.contact.Client
import kotlinx.serialization.Serializable

@Serializable
class ClientListResponse(
    @JvmField val data: List<Client>,
    @JvmField val meta: ClientListMeta,
)
