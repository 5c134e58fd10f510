/*
 * Groups an organization with its property definitions and optional owner profile.
 */
package app.chat.model

import app.chats.entity.FieldDefinition
import app.chats.entity.Organization2
import app.chats.entity.UserProfile

class OrganizationContext(
    val organization: Organization2,
    val properties: List<FieldDefinition>,
    val owner: UserProfile?,
)
