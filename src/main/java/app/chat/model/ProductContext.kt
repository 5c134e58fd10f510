/*
 * Groups an account used as the product with its property definitions and optional owner.
 */
package app.chat.model

import app.chats.entity.Account
import app.chats.entity.FieldDefinition
import app.chats.entity.UserProfile

class ProductContext(
    val product: Account,
    val properties: List<FieldDefinition>,
    val owner: UserProfile?,
)
