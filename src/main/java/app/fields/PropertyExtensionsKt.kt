/*
 * Helpers for deal property fields. The first waits for the first list a flow of decorated items
 * emits and keeps only its property items. The second builds a deal property that has no saved id
 * yet.
 */
package app.fields

import android.content.Context
import app.attachment.field.PropertyItem
import app.items3.DecoratedItem
import app.ui.awaitFirst
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import kotlinx.coroutines.flow.Flow

internal suspend fun Flow<List<DecoratedItem<*>>>.propertyItems(
): List<PropertyItem<*>> {
    return awaitFirst().filterIsInstance<PropertyItem<*>>()
}

fun Property.Companion.createProperty(
    context: Context,
    nameRes: Int,
    field: PropertyType,
    dataType: DataType
): Property {
    // A resource id of zero or below skips the string lookup and gives an empty name.
    val name = nameRes.takeIf { it > 0 }?.let(context::getString) ?: ""
    return Property(
        id = -1L,
        name = name,
        field = field,
        dataType = dataType,
        entityType = EntityType.DEAL
    )
}
