/*
 * Pairs a user profile with its property definitions.
 */
package app.chat.model

import app.chats.entity.FieldDefinition
import app.chats.entity.UserProfile

class UserContext(
    val user: UserProfile,
    val properties: List<FieldDefinition>,
)
