/*
 * Holds chat member user ids and group tag ids, both exposed to Java as fields.
 */
package co.quateto.core.model

data class ChatMembersIds(@JvmField val usersIds: List<Long>, @JvmField val groupTagsIds: List<Long>)
