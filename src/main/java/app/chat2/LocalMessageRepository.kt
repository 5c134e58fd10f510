package app.chat2

import cache.LongKeyCache
import app.chats.converter.DatabaseTransactions
import app.chats.entity.ChatGroup
import app.chats.entity.Message2
import app.chats.entity.Session
import app.db.dao.DownloadDao
import app.db.dao.NoteDao
import app.db.dao.ReadingDao
import com.belbero.model.Direction
import com.belbero.model.message.Message
import com.belbero.model.message.ParentMessage
import usermapping.UserMapper
import kotlin.coroutines.cancellation.CancellationException
import mapper.MessageMapper
import mapper.ReactionMapper

class LocalMessageRepository(
    private val database: DatabaseTransactions,
    private val chatDao: ReadingDao,
    private val messageDao: DownloadDao,
    private val reactionDao: NoteDao,
    private val messagesCache: LongKeyCache<Message>
) {
    private class MessageIdComparator : Comparator<Message> {
        override fun compare(first: Message, second: Message) = first.id.compareTo(second.id)
    }

    // Links each message to its neighbours; at the edge the page was loaded from, the anchor id is used.
    private fun toEntities(
        messages: List<Message>,
        direction: Direction?,
        uuid: Long,
        sessions: List<Session>
    ): List<Message2> {
        val sortedMessages = messages.sortedWith(MessageIdComparator())

        val messageEntities = sortedMessages.mapIndexed { index, message ->
            val session = sessions.find { session -> session.id == message.id }

            val messageUuid = session?.uuid ?: ""

            val timestamp = when (index) {
                // With input ids 10, 20, 30, direction LATER and anchor 5, timestamps become 5,
                // 10, 20. Without a previous message, the stored session timestamp is used, or -1
                // if there is none.
                0 if direction == Direction.LATER -> uuid
                else -> sortedMessages.getOrNull(index - 1)?.id ?: session?.prevMessageId ?: -1L
            }

            val seq = when (index) {
                // In the same example, seq becomes 20, 30, then the stored seq or -1. With EARLY,
                // the anchor is used for the last message instead.
                messages.size - 1 if direction == Direction.EARLY -> uuid
                else -> sortedMessages.getOrNull(index + 1)?.id ?: session?.nextMessageId ?: -1L
            }

            MessageMapper.toEntity(message, messageUuid, timestamp, seq)
        }

        return messageEntities
    }

    suspend fun parentMessages(parentMessageIds: List<Long>): List<ParentMessage> {
        return try {
            messageDao.findTasks(parentMessageIds)
                .mapNotNull {
                    // Messages without a sender are dropped rather than built with a null user.
                    it.sender ?: return@mapNotNull null
                    ParentMessage(
                        it.message.id,
                        it.message.content,
                        it.message.createdAt,
                        it.message.editedAt,
                        it.message.imagesCount,
                        it.message.filesCount,
                        UserMapper.toUserFromEntity(it.sender)
                    )
                }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Any other failure yields an empty list, so callers cannot tell an error from having no
            // parents.
            emptyList()
        }
    }

    /**
     * The stored message with its attaches and reactions, read from the database; null when no
     * row has this id.
     */
    suspend fun message(id: Long): Message? =
        messageDao.findTask(id)?.let { MessageMapper.toModel(it) }

    /**
     * Drops the stored message and its reactions, in memory and in the database, so the next read
     * loads it again.
     */
    suspend fun remove(id: Long) {
        messagesCache.remove(id)
        database.runInTransaction {
            reactionDao.deleteNotesByIds(listOf(id))
            messageDao.deleteById(id)
        }
    }

    suspend fun save(message: Message) {
        // The cache is updated before the transaction, so it keeps the message even if the
        // database write fails.
        messagesCache.put(message.id, message)

        database.runInTransaction {
            // Only makes sure a chat row exists (an existing one is kept). Its owner is not known
            // here: the message's author need not own the chat, and owner_id must name a stored user.
            chatDao.insert(ChatGroup(id = message.chatId))
            val session = messageDao.findTaskEntity(message.id)
            val messageEntity = MessageMapper.toEntity(
                message = message,
                uuid = message.uuid ?: session?.uuid ?: "",
                timestamp = session?.prevMessageId ?: -1L,
                seq = session?.nextMessageId ?: -1L
            )
            messageDao.insertIfAbsent(messageEntity)

            val reactionEntities = ReactionMapper.toEntities(message.reactions, message.id)

            reactionDao.replaceAll(reactionEntities) {
                reactionDao.deleteNotesByIds(listOf(message.id))
            }
        }
    }

    suspend fun save(messages: List<Message>, direction: Direction? = null, uuid: Long = -1L) {
        messagesCache.putAll(messages.associateBy { it.id })
        if (messages.isEmpty()) return

        database.runInTransaction {
            val sessions = messageDao.findTaskEntities(messages.map { it.id })

            val chats = messages
                .map { ChatGroup(id = it.chatId) }
                .distinctBy(ChatGroup::id)

            chatDao.insertAll(chats)

            messageDao.deleteMissing(toEntities(messages, direction, uuid, sessions))

            val reactionEntities = messages.flatMap { message ->
                ReactionMapper.toEntities(message.reactions, message.id)
            }

            reactionDao.replaceAll(reactionEntities) {
                reactionDao.deleteNotesByIds(messages.map { it.id })
            }

            // A negative anchor, which is the default, means there is nothing to link.
            if (uuid < 0) {
                return@runInTransaction
            }

            // Link the anchor to the message at the edge the page was loaded from.
            when (direction) {
                Direction.LATER -> messageDao.updateProgress(uuid, messages.minOf { it.id })
                Direction.EARLY -> messageDao.updateTotal(uuid, messages.maxOf { it.id })
                else -> Unit
            }
        }
    }
}
