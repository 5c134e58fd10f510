/*
 * Converts property values to stored field-definition rows and back. toEntity stores the enum
 * names as strings and serialises the value to text with the injected Gson. toModel matches those
 * names back to enums and falls back to UNKNOWN or CUSTOM when none match. It then chooses the
 * PropertyValue subtype from the data type and decodes the stored text into that subtype's value.
 * Gson is injected lazily from Koin, so it must be registered before the first conversion.
 */
package property.mapping

import app.chats.entity.FieldDefinition
import app.logging.reportException
import app.mapping.Converter
import com.google.gson.Gson
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyValue
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object PropertyValueMapper : KoinComponent, Converter<PropertyValue, FieldDefinition, FieldDefinition> {
    private val gson: Gson by inject()

    /**
     * The id argument becomes ownerId, while the row's own id is taken from the model.
     */
    override fun toEntity(model: PropertyValue, id: Long): FieldDefinition {
        return FieldDefinition(
            id = model.id,
            ownerId = id,
            stringId = model.name,
            dataType = model.dataType.name,
            entityType = model.entityType.name,
            field = model.field.name,
            extra = model.valueToString(gson)
        )
    }

    override fun toModel(compound: FieldDefinition): PropertyValue {
        val dataType: DataType = compound.dataType.let {
            // The match is exact and case-sensitive, so a stored "string" does not match STRING
            // and yields UNKNOWN.
            DataType.values().firstOrNull { enum -> enum.name == it } ?: DataType.UNKNOWN
        }
        val entityType: EntityType = compound.entityType.let {
            EntityType.values().firstOrNull { enum -> enum.name == it } ?: EntityType.UNKNOWN
        }
        val field: PropertyType = compound.field.let {
            // An unmatched field name becomes CUSTOM rather than an unknown value.
            PropertyType.values().firstOrNull { enum -> enum.name == it } ?: PropertyType.CUSTOM
        }
        return when (dataType) {
            DataType.STRING, DataType.LINK -> {
                // STRING and LINK both keep the stored text unchanged, including null.
                PropertyValue.Text(
                    id = compound.id,
                    name = compound.stringId,
                    dataType = dataType,
                    entityType = entityType,
                    field = field,
                    value = compound.extra
                )
            }
            DataType.NUMBER -> {
                PropertyValue.Number(
                    id = compound.id,
                    name = compound.stringId,
                    dataType = dataType,
                    entityType = entityType,
                    field = field,
                    value = compound.extra?.toLongOrNull()
                )
            }
            DataType.DATE -> {
                PropertyValue.Date(
                    id = compound.id,
                    name = compound.stringId,
                    dataType = dataType,
                    entityType = entityType,
                    field = field,
                    value = compound.extra?.let { PropertyValue.Date.stringToDate(it) }
                )
            }
            DataType.ATTACHMENT -> {
                PropertyValue.Attachment(
                    id = compound.id,
                    name = compound.stringId,
                    dataType = dataType,
                    entityType = entityType,
                    field = field,
                    value = PropertyValue.Attachment.fromJson(compound.extra, gson)
                )
            }
            // Multi-select and number-list properties share one JSON decoding and one subtype.
            DataType.MULTI_SELECT, DataType.NUMBER_LIST -> {
                PropertyValue.MultiSelect(
                    id = compound.id,
                    name = compound.stringId,
                    dataType = dataType,
                    entityType = entityType,
                    field = field,
                    value = PropertyValue.MultiSelect.fromJson(compound.extra, gson)
                )
            }
            else -> {
                // Reached for any data type not handled above, including UNKNOWN from a failed
                // name match. The problem is reported instead of thrown, and the raw text is kept
                // as a Text value so that conversion still returns a result.
                reportException(
                    IllegalArgumentException("Unknown property data type $dataType")
                )
                PropertyValue.Text(
                    id = compound.id,
                    name = compound.stringId,
                    dataType = dataType,
                    entityType = entityType,
                    field = field,
                    value = compound.extra
                )
            }
        }
    }
}
