/*
 * Converts calls between the domain Call and its stored WorkItem row, one way for each direction.
 * toEntity flattens nested data into columns: the client becomes just its id, the permissions
 * become two flags, and the direction becomes its enum name. toModel rebuilds a Call from a
 * CallContext, which holds the row, its participants and an optional client context; it passes the
 * client to ClientMapper. A stored direction that names no CallDirection constant makes valueOf
 * throw IllegalArgumentException.
 */
package app.mapper

import app.chat.model.CallContext
import app.chats.entity.WorkItem
import app.mapping.Converter
import com.belbero.model.call.Call
import com.belbero.model.call.CallDirection
import com.belbero.model.call.CallPermissions

/**
 * Mapper for converting between Call domain model and WorkItem entity.
 */
object CallMapper : Converter<Call, WorkItem, CallContext> {

    /**
     * Convert Call domain model to WorkItem.
     *
     * @param model Call domain model
     * @param id Unused, kept for interface compliance
     * @return WorkItem entity
     */
    override fun toEntity(model: Call, id: Long): WorkItem {
        // The id argument is ignored and model.id is used instead. The two bare null arguments
        // fill the constructor parameters at those positions, after recorded and after spam, which
        // Call does not supply.
        return WorkItem(
            id = model.id,
            phoneNumber = model.phoneNumber,
            duration = model.duration,
            waitTime = model.waitTime,
            missed = model.missed,
            createdAt = model.createdAt,
            direction = model.direction?.name,
            recorded = model.recorded,
            null,
            virtualPhoneId = model.virtualPhoneId,
            virtualPhoneNumber = model.virtualPhoneNumber,
            virtualPhoneName = model.virtualPhoneName,
            spam = model.spam,
            null,
            clientId = model.client?.id,
            permissionListen = model.permissions.listen,
            permissionEdit = model.permissions.edit,
            chatId = model.chatId,
            messageId = model.messageId,
            threadId = model.threadId,
            inboxContactId = model.inboxContactId,
            inboxId = model.inboxId
        )
    }

    /**
     * Convert CallContext (WorkItem + participants + client) to Call domain model.
     *
     * @param compound CallContext with all related data
     * @return Call domain model
     */
    override fun toModel(compound: CallContext): Call {
        // The bare false and the participant list are positional and fill the parameters after
        // missed and after spam. The participants shrink to their userIds. client stays null when
        // clientContext is null. CallPermissions takes edit before listen, so its parameter order
        // must match.
        return Call(
            id = compound.call.id,
            createdAt = compound.call.createdAt,
            duration = compound.call.duration,
            waitTime = compound.call.waitTime,
            missed = compound.call.missed,
            false,
            phoneNumber = compound.call.phoneNumber,
            direction = compound.call.direction?.let { CallDirection.valueOf(it) },
            recorded = compound.call.recorded,
            virtualPhoneId = compound.call.virtualPhoneId,
            virtualPhoneNumber = compound.call.virtualPhoneNumber,
            virtualPhoneName = compound.call.virtualPhoneName,
            spam = compound.call.spam,
            compound.callParticipants.map { it.userId },
            client = compound.clientContext?.let { ClientMapper.toModel(it) },
            permissions = CallPermissions(
                compound.call.permissionEdit,
                compound.call.permissionListen
            ),
            chatId = compound.call.chatId,
            messageId = compound.call.messageId,
            threadId = compound.call.threadId,
            inboxContactId = compound.call.inboxContactId,
            inboxId = compound.call.inboxId
        )
    }
}
