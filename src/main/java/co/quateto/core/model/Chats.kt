/*
 * Serializable wrapper holding a list of chats under the records field.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable

@Serializable
class Chats(val records: List<Chat>)
