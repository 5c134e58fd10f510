/*
 * Converts users between the User domain model and the UserProfile storage entity. On the way to
 * the entity, enums become strings: the avatar color becomes its codename and the role becomes its
 * enum name. Both read paths parse these back with AvatarColor.from and Role.valueOf. toModel
 * takes a UserContext, which pairs the entity with its property rows, so it can fill properties.
 * toUserFromEntity works from the bare entity.
 */
package usermapping

import app.chat.model.UserContext
import app.chats.entity.UserProfile
import app.mapping.Converter
import com.belbero.model.AvatarColor
import com.belbero.model.Role
import com.belbero.model.user.User
import property.mapping.PropertyValueMapper

/**
 * Mapper to transform User instances to and from their entity form
 */
object UserMapper : Converter<User, UserProfile, UserContext> {

    override fun toEntity(model: User, sessionId: Long): UserProfile {
        // A null role stays null in the entity. Otherwise its name is stored, and Role.valueOf
        // reads that name back later.
        val role = model.companyRole
        return UserProfile(
            id = model.id,
            name = model.name,
            lastName = model.lastName,
            displayName = model.displayName,
            nickName = model.nickname,
            email = model.email,
            phoneNumber = model.phoneNumber,
            sip = model.sip,
            avatarUrl = model.imageUrl,
            avatarColor = model.avatarColor.codename,
            avatarLetters = model.avatarLetters,
            isSuspended = model.suspended,
            isConfirmed = model.confirmed,
            lastSeen = model.lastSeen,
            companyRole = role?.name,
            companyId = model.companyId,
            companyName = model.companyName,
            department = model.department
        )
    }

    /**
     * properties are converted from the context's property rows through PropertyValueMapper.
     * Role.valueOf throws IllegalArgumentException if the stored role string matches no constant.
     */
    override fun toModel(compound: UserContext): User {
        val user = compound.user
        return User(
            id = user.id,
            name = user.name,
            lastName = user.lastName,
            displayName = user.displayName,
            nickname = user.nickName,
            email = user.email,
            phoneNumber = user.phoneNumber,
            sip = user.sip,
            imageUrl = user.avatarUrl,
            avatarColor = AvatarColor.from(user.avatarColor),
            avatarLetters = user.avatarLetters,
            lastSeen = user.lastSeen,
            suspended = user.isSuspended,
            confirmed = user.isConfirmed,
            companyId = user.companyId,
            companyName = user.companyName,
            companyRole = user.companyRole?.let { Role.valueOf(it) },
            department = user.department,
            properties = PropertyValueMapper.toModels(compound.properties)
        )
    }

    /**
     * propertyValuesInfo is always empty here. Use toModel when property values are
     * needed.
     */
    fun toUserFromEntity(entity: UserProfile): User {
        // The field mapping matches toModel, except that properties is always an empty list.
        return User(
            id = entity.id,
            name = entity.name,
            lastName = entity.lastName,
            displayName = entity.displayName,
            nickname = entity.nickName,
            email = entity.email,
            phoneNumber = entity.phoneNumber,
            sip = entity.sip,
            imageUrl = entity.avatarUrl,
            avatarColor = AvatarColor.from(entity.avatarColor),
            avatarLetters = entity.avatarLetters,
            lastSeen = entity.lastSeen,
            suspended = entity.isSuspended,
            confirmed = entity.isConfirmed,
            companyId = entity.companyId,
            companyName = entity.companyName,
            companyRole = entity.companyRole?.let { Role.valueOf(it) },
            department = entity.department,
            properties = emptyList()
        )
    }
}
