package mapper

import app.chats.entity.Invitation
import com.belbero.model.message.Reaction

/**
 * Mapper between the Reaction model and its Invitation row (the reactions table), which also keeps
 * the id of the message the reaction was left on.
 */
object ReactionMapper {

    fun toEntity(reaction: Reaction, messageId: Long): Invitation {
        return Invitation(
            userId = reaction.userId,
            messageId = messageId,
            createdAt = reaction.createdAt,
            code = reaction.code
        )
    }

    fun toEntities(reactions: List<Reaction>, messageId: Long): List<Invitation> =
        reactions.map { toEntity(it, messageId) }

    fun toModel(entity: Invitation): Reaction {
        return Reaction(userId = entity.userId, createdAt = entity.createdAt, code = entity.code)
    }

    fun toModels(entities: List<Invitation>): List<Reaction> = entities.map { toModel(it) }
}
