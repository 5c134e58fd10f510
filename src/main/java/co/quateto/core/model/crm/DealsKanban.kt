/*
 * Serializable deal board made of columns, each pairing a stage with its list of chats.
 */
package co.quateto.core.model.crm

import co.quateto.core.model.Chat
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class DealsKanban(
    val data: List<Column>
) {
    /**
     * When decoding, an absent total becomes 0 and an absent total_cost becomes null.
     */
    @Serializable
    data class Column(
        val stage: Stage,
        val deals: List<Chat>,
        val total: Int = 0,
        @SerialName("total_cost")
        val totalCost: Double? = null
    )
}
