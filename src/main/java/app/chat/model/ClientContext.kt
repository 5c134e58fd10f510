/*
 * Groups a customer with its optional organization context, contacts, property definitions and a
 * private optional user.
 */
package app.chat.model

import app.chats.entity.Customer
import app.chats.entity.FieldDefinition
import app.chats.entity.Link
import app.chats.entity.UserProfile

class ClientContext(
    val client: Customer,
    val organizationContext: OrganizationContext?,
    val contacts: List<Link>,
    val properties: List<FieldDefinition>,
    private val user: UserProfile?,
)
