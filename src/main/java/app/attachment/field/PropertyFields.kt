/*
 * Builds the form item that edits a custom property, choosing the item by the property's data type
 * and seeding it from the stored value. Non-custom properties and data types not listed here yield
 * null. A value of the wrong subtype is treated as absent, so the item starts empty.
 */
package app.attachment.field

import app.items3.DecoratedItem
import app.repository2.CustomTagRepository
import com.belbero.model.properties.DataType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyValue
import com.belbero.model.tag.TagPropertyId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import org.koin.core.context.GlobalContext
import upload.UploadAttachTask

internal fun Property.createCustomField(
    value: PropertyValue?,
    enabled: Flow<Boolean>,
    parentJob: Job
): DecoratedItem<*>? {

    // Only CUSTOM properties get an item. Any other field type returns null before the data type
    // is checked.
    if (this.field != PropertyType.CUSTOM) return null

    return when (dataType) {

        DataType.STRING -> {
            SimpleFieldItem(
                this,
                initialText = value?.valueToString(),
                enabled
            )
        }

        // Numbers use the same free-text item as strings, seeded from the value's string form.
        DataType.NUMBER -> {
            SimpleFieldItem(
                this,
                initialText = value?.valueToString(),
                enabled
            )
        }

        DataType.DATE -> {
            DateFieldItem(
                this,
                (value as? PropertyValue.Date)?.value,
                enabled
            )
        }

        DataType.ATTACHMENT -> {
            AttachmentsFieldItem(
                this,
                (value as? PropertyValue.Attachment)?.value?.map { UploadAttachTask(it) }
                    ?: emptyList(),
                enabled
            )
        }

        DataType.LINK -> {
            LinkFieldItem(
                this,
                value?.valueToString(),
                enabled
            )
        }

        DataType.MULTI_SELECT -> {
            TagsFieldItem(
                this,
                enabled,
                {
                    // The repository is looked up in the global Koin container each time the
                    // lambda runs. A load that returns no data gives an empty tag list.
                    GlobalContext.get().get<CustomTagRepository>().tagsByIds(
                        TagPropertyId.Custom(id),
                        it
                    ).data ?: emptyList()
                },
                (value as? PropertyValue.MultiSelect)?.value ?: emptyList(),
                parentJob
            )
        }

        else -> null
    }
}
