/*
 * Maps a Tag to a Label row stamped with the string form of a TagPropertyId, and maps a Label back
 * to a Tag. The reverse mapping drops propertyId, so a round trip loses the owning property.
 */
package app.mapper

import app.chats.entity.Label
import app.mapping.Converter
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId

object TagMapper : Converter<Tag, Label, Label> {

    override fun toEntity(model: Tag, id: Long): Label {
        // Always throws, because a Label needs a property id.
        throw IllegalArgumentException("Use with TagPropertyId")
    }

    // ==================== TagPropertyId-aware mapping ====================

    fun toEntityWithProperty(model: Tag, propertyId: TagPropertyId): Label {
        return Label(
            id = model.id,
            propertyId = propertyId.toString(),
            name = model.name,
            colorId = model.colorId,
            color = model.color,
            createdAt = model.createdAt,
            updatedAt = model.updatedAt,
            count = model.count
        )
    }

    /**
     * Every tag gets the same propertyId, and an empty list gives an empty list.
     */
    fun toEntities(models: List<Tag>, propertyId: TagPropertyId): List<Label> {
        return models.map { toEntityWithProperty(it, propertyId) }
    }

    override fun toModel(compound: Label): Tag {
        return Tag(
            id = compound.id,
            name = compound.name,
            color = compound.color,
            colorId = compound.colorId,
            createdAt = compound.createdAt,
            updatedAt = compound.updatedAt,
            count = compound.count
        )
    }
}
