/*
 * Bundles a chat group with its optional user, owner, message and deal data, plus property,
 * responsible, tag and client lists.
 */
package app.chat.model

import app.chats.entity.ChatGroup
import app.chats.entity.Deal2
import app.chats.entity.FieldDefinition
import app.chats.entity.IdRange
import app.chats.entity.TypedId
import app.chats.entity.UserProfile

/**
 * Only clients can be read from outside; the other constructor values are private.
 */
class ChatContext(
    private val chat: ChatGroup,
    private val userContext: UserContext?,
    private val owner: UserProfile?,
    private val messageContext: MessageContext?,
    private val deal: Deal2?,
    private val properties: List<FieldDefinition>,
    private val responsible: List<UserProfile>,
    private val groupTags: List<IdRange>,
    val clients: List<TypedId>,
)
