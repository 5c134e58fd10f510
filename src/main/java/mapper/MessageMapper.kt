package mapper

import app.chat.model.MessageContext
import app.chats.entity.FileAttachment
import app.chats.entity.Message2
import com.belbero.model.attachment.Attach
import com.belbero.model.attachment.AttachType
import com.belbero.model.message.LinkPreview
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind

/**
 * Mapper between the Message model and its Message2 row. The row also keeps the message's place
 * in the loaded chain: prevMessageId and nextMessageId, which the model does not carry.
 */
object MessageMapper {

    /**
     * Convert a Message to its Message2 row.
     *
     * @param uuid uuid kept for the row (the message's own, or the stored one)
     * @param timestamp id of the message before this one in the chain, -1 when not known
     * @param seq id of the message after this one in the chain, -1 when not known
     */
    fun toEntity(message: Message, uuid: String, timestamp: Long, seq: Long): Message2 {
        return Message2(
            id = message.id,
            uuid = uuid,
            chatId = message.chatId,
            isImportant = message.important,
            isReading = message.reading,
            isRead = message.read,
            isLightning = message.lightning,
            isShared = message.shared,
            token = message.token,
            content = message.content,
            createdAt = message.createdAt,
            editedAt = message.editedAt,
            kind = message.kind.value,
            imagesCount = message.imagesCount,
            filesCount = message.filesCount,
            reactionsCount = message.reactions.size,
            userId = message.userId,
            linkedId = message.linkedId,
            threadId = message.threadId,
            parentMessageId = message.parentMessageId,
            nextMessageId = seq,
            prevMessageId = timestamp,
            linkPreviewTitle = message.linkPreview?.title,
            linkPreviewDescription = message.linkPreview?.description,
            linkPreviewImageUrl = message.linkPreview?.imageUrl,
            linkPreviewDomain = message.linkPreview?.domain,
            linkPreviewOriginalLink = message.linkPreview?.originalLink,
            linkPreviewUrl = message.linkPreview?.url,
            linkPreviewType = message.linkPreview?.type,
        )
    }

    /**
     * Convert a stored message with its attaches and reactions back to a Message. A stored chain
     * link of -1 gives a null prevMessageId; a link preview is rebuilt only when its domain, original
     * link and url were all stored.
     */
    fun toModel(compound: MessageContext): Message {
        val entity = compound.message
        val linkPreview = if (entity.linkPreviewDomain != null && entity.linkPreviewOriginalLink != null &&
            entity.linkPreviewUrl != null
        ) {
            LinkPreview(
                title = entity.linkPreviewTitle,
                description = entity.linkPreviewDescription,
                imageUrl = entity.linkPreviewImageUrl,
                domain = entity.linkPreviewDomain,
                originalLink = entity.linkPreviewOriginalLink,
                url = entity.linkPreviewUrl,
                type = entity.linkPreviewType,
            )
        } else null
        return Message(
            id = entity.id,
            uuid = entity.uuid.ifEmpty { null },
            chatId = entity.chatId,
            content = entity.content,
            kind = MessageKind.byValue(entity.kind),
            userId = entity.userId,
            createdAt = entity.createdAt,
            important = entity.isImportant,
            lightning = entity.isLightning,
            shared = entity.isShared,
            token = entity.token,
            filesCount = entity.filesCount,
            imagesCount = entity.imagesCount,
            prevMessageId = entity.prevMessageId.takeIf { it != -1L },
            editedAt = entity.editedAt,
            reading = entity.isReading,
            read = entity.isRead,
            linkPreview = linkPreview,
            parentMessageId = entity.parentMessageId,
            linkedId = entity.linkedId,
            threadId = entity.threadId,
            attaches = compound.attaches.map { toAttach(it) },
            reactions = ReactionMapper.toModels(compound.reactions),
        )
    }

    // An unknown stored file type is read as a plain file.
    private fun toAttach(entity: FileAttachment): Attach {
        return Attach(
            id = entity.id,
            key = entity.key,
            name = entity.name,
            attachType = AttachType.entries.firstOrNull { it.name.equals(entity.fileType, ignoreCase = true) }
                ?: AttachType.FILE,
            messageId = entity.messageId,
            userId = entity.userId,
            size = entity.size,
            createdAt = entity.createdAt,
            updatedAt = entity.updatedAt,
            url = entity.url,
        )
    }
}
