/*
 * Bundles the parameters of one chat history request into a single immutable value with defaults
 * for everything except chat type.
 */
package app.chat2

import co.quateto.core.model.SubTypeChat
import com.belbero.model.Direction

/**
 * Only chatType lacks a default, and direction and untilId are private, so code outside this class
 * cannot read them back.
 */
class ChatHistoryQuery(
    val chatType: SubTypeChat?,
    private val direction: Direction? = null,
    val anchorId: Long? = null,
    private val untilId: Long? = null,
    val pageSize: Int = 12,
    val searchText: String? = null,
    val includes: List<String> = listOf("last_message", "owner"),
    val chatIds: List<Long>? = null,
)
