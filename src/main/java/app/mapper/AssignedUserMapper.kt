package app.mapper

import app.chats.entity.EntityAvatar
import app.mapping.Converter
import com.belbero.model.AssignedUser
import com.belbero.model.AvatarColor

/**
 * Converts between AssignedUser domain model and EntityAvatar entity.
 */
object AssignedUserMapper : Converter<AssignedUser, EntityAvatar, EntityAvatar> {

    /**
     * Not supported without an entity type.
     *
     * @param model AssignedUser domain model
     * @param id Unused, kept for interface compliance
     * @throws IllegalAccessError Always; use toEntity with entity type instead
     */
    override fun toEntity(model: AssignedUser, id: Long): EntityAvatar {
        // The interface overload cannot know which entity type the avatar belongs to, so it always
        // throws. IllegalAccessError is an Error, so catch blocks for Exception will not stop it.
        throw IllegalAccessError("Use toEntity with entity type arg")
    }

    /**
     * Convert AssignedUser domain model to EntityAvatar entity with entity type specified.
     *
     * @param entityType Type of entity (e.g., "client", "order")
     * @param localId Local database ID of the related entity
     * @param model AssignedUser domain model
     * @return EntityAvatar entity
     *
     * Maps:
     * - entityId: model.id
     * - displayName: model.displayName
     * - avatarColor: model.avatarColor.codename
     * - avatarLetters: model.avatarLetters
     * - note: model.imageUrl
     * - entity: entityType
     * - localId: localId
     */
    fun toEntity(entityType: String, localId: Long, model: AssignedUser): EntityAvatar {
        // imageUrl is stored in note, and toModel reads it back from note, so both sides must
        // change together. entityType and localId are not restored by toModel.
        return EntityAvatar(
            entity = entityType,
            entityId = model.id,
            localId = localId,
            displayName = model.displayName,
            avatarColor = model.avatarColor.codename,
            avatarLetters = model.avatarLetters,
            note = model.imageUrl
        )
    }

    /**
     * Convert EntityAvatar entity to AssignedUser domain model.
     *
     * @param compound EntityAvatar entity
     * @return AssignedUser domain model
     *
     * Maps:
     * - id: compound.entityId
     * - displayName: compound.displayName
     * - avatarColor: AvatarColor.from(compound.avatarColor)
     * - avatarLetters: compound.avatarLetters
     * - imageUrl: compound.note
     */
    override fun toModel(compound: EntityAvatar): AssignedUser {
        // AvatarColor.from receives the codename that toEntity stored.
        return AssignedUser(
            id = compound.entityId,
            displayName = compound.displayName,
            avatarColor = AvatarColor.from(compound.avatarColor),
            avatarLetters = compound.avatarLetters,
            imageUrl = compound.note
        )
    }
}
