/*
 * Immutable typed value under a parentId, which has an id but is not a BaseEntity.
 */
package app.chats.entity

public class Link(
    val id: Long,
    val parentId: Long,
    val type: String,
    val value: String,
)
