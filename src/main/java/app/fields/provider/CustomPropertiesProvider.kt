/*
 * Builds or reuses the form field item that edits one custom property, choosing the item type from
 * the property's data type. createField first looks through the already-built items for one of the
 * matching type with the same property id and returns it unchanged. Only when none matches does it
 * build a new item, seeded from the first stored value with that id. The multi-select case also
 * uses the injected tag repository and hands over the parent job given at construction.
 */
package app.fields.provider

import app.attachment.field.AttachmentsFieldItem
import app.attachment.field.LinkFieldItem
import app.attachment.field.PropertyItem
import app.attachment.field.SimpleFieldItem
import app.attachment.field.TagsFieldItem
import app.attachment.field.DateFieldItem
import app.items3.DecoratedItem
import app.repository2.CustomTagRepository
import upload.UploadAttachTask
import com.belbero.model.properties.DataType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyValue
import com.belbero.model.tag.TagPropertyId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The parent job is used only to be passed to each newly built TagsFieldItem.
 */
class CustomPropertiesProvider(private val parentJob: Job) : KoinComponent {

    /**
     * Koin's inject is lazy, so the repository is resolved on first access, which here happens
     * only when a multi-select item calls its getTags lambda.
     */
    private val service: CustomTagRepository by inject()

    /**
     * Example: if items already holds a SimpleFieldItem for property id 7, a STRING property 7
     * gets that same instance back and values is ignored. isEnabled reaches only newly built
     * items, so a reused item keeps its own flow.
     */
    fun createField(
        items: List<PropertyItem<*>>,
        property: Property,
        values: List<PropertyValue>,
        isEnabled: Flow<Boolean>,
    ): DecoratedItem<*> {
        return when (property.dataType) {
            // A match needs both the item type and the id, so an item of another type with the
            // same id is not reused and a fresh SimpleFieldItem is built.
            DataType.STRING -> items
                .firstOrNull { it is SimpleFieldItem && it.property.id == property.id }
                ?.let { item -> item as? SimpleFieldItem }
                ?: SimpleFieldItem(
                    property = property,
                    initialText = values
                        .firstOrNull { it is PropertyValue.Text && it.id == property.id }
                        ?.let { it as? PropertyValue.Text }
                        ?.value,
                    enabled = isEnabled,
                )

            // NUMBER shares SimpleFieldItem with STRING, so an item built for either type with
            // this id is reused. The seed text is the Number value's valueToString.
            DataType.NUMBER -> items
                .firstOrNull { it is SimpleFieldItem && it.property.id == property.id }
                ?.let { item -> item as? SimpleFieldItem }
                ?: SimpleFieldItem(
                    property = property,
                    enabled = isEnabled,
                    initialText = values
                        .firstOrNull { it is PropertyValue.Number && it.id == property.id }
                        ?.let { it as? PropertyValue.Number }
                        ?.valueToString(),
                )

            // With no stored Date value for this id, the new item starts with a null date.
            DataType.DATE -> items
                .firstOrNull { it is DateFieldItem && it.property.id == property.id }
                ?.let { item -> item as? DateFieldItem }
                ?: DateFieldItem(
                    property = property,
                    date = values
                        .firstOrNull { it is PropertyValue.Date && it.id == property.id }
                        ?.let { it as? PropertyValue.Date }
                        ?.value,
                    enabled = isEnabled
                )

            DataType.ATTACHMENT -> items
                .firstOrNull { it is AttachmentsFieldItem && it.property.id == property.id }
                ?.let { item -> item as? AttachmentsFieldItem }
                ?: run {
                    // orEmpty turns a missing attachment value into an empty list, so the item
                    // then starts with no upload tasks.
                    val attachments = values
                        .firstOrNull { it is PropertyValue.Attachment && it.id == property.id }
                        ?.let { it as? PropertyValue.Attachment }
                        ?.value
                        .orEmpty()

                    // Each stored attachment is wrapped in its own UploadAttachTask.
                    AttachmentsFieldItem(
                        property = property,
                        initialAttachments = attachments.map { attach -> UploadAttachTask(attach) },
                        enabled = isEnabled
                    )
                }

            // The seed is read from a Text value with this id, so a link is expected to be stored
            // as plain text.
            DataType.LINK -> items
                .firstOrNull { it is LinkFieldItem && it.property.id == property.id }
                ?.let { item -> item as? LinkFieldItem }
                ?: LinkFieldItem(
                    property = property,
                    enabled = isEnabled,
                    value = values
                        .firstOrNull { it is PropertyValue.Text && it.id == property.id }
                        ?.let { it as? PropertyValue.Text }
                        ?.value
                )

            // getTags is not called here. The item calls it later with the ids it needs, and
            // initialIds is empty when no MultiSelect value matches.
            DataType.MULTI_SELECT -> items
                .firstOrNull { it is TagsFieldItem && it.property.id == property.id }
                ?.let { item -> item as? TagsFieldItem }
                ?: TagsFieldItem(
                    property = property,
                    enabled = isEnabled,
                    // Resolves the given tag ids of this custom property; an empty result yields no tags
                    getTags = { ids: List<Long> ->
                        service.tagsByIds(TagPropertyId.Custom(property.id), ids).data
                            ?: emptyList()
                    },
                    initialIds = values
                        .firstOrNull { it is PropertyValue.MultiSelect && it.id == property.id }
                        ?.let { it as? PropertyValue.MultiSelect }
                        ?.value
                        .orEmpty(),
                    parentJob = parentJob
                )
            
            else -> items
                .firstOrNull { it is SimpleFieldItem && it.property.id == property.id }
                ?.let { item -> item as? SimpleFieldItem }
                ?: SimpleFieldItem(
                    property = property,
                    enabled = isEnabled,
                    initialText = runCatching {
                        // Any other data type takes the first value with this id, whatever its
                        // kind. runCatching turns an exception from valueToString into a null
                        // seed, so the field starts empty instead of failing.
                        values
                            .firstOrNull { it.id == property.id }
                            ?.let { it.valueToString() }
                    }.getOrNull()
                )
        }
    }

}
