/*
 * Holds a call work item with its optional client context and participant id pairs.
 */
package app.chat.model

import app.chats.entity.IdPair
import app.chats.entity.WorkItem

class CallContext(
    val call: WorkItem,
    val clientContext: ClientContext?,
    val callParticipants: List<IdPair>,
)
