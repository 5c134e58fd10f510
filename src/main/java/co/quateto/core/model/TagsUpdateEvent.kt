/*
 * Describes tag changes for one property as separate lists, so each kind can be handled on its
 * own; deleted tags are given only by id, and selected defaults to null rather than empty.
 */
package co.quateto.core.model

import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import app.events.Event

data class TagsUpdateEvent(
    val propertyId: TagPropertyId,
    val attached: List<Tag> = emptyList(),
    val detached: List<Tag> = emptyList(),
    val updated: List<Tag> = emptyList(),
    val added: List<Tag> = emptyList(),
    val deleted: List<Long> = emptyList(),
    val selected: List<Tag>? = null,
) : Event
