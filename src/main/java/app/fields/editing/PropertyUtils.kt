/*
 * Sets up dependency wiring for field editing, plus small checks on Property that the list rows
 * use to choose which markers and buttons to show.
 */
package app.fields.editing

import app.di.quatetoViewModel
import app.navigation.DeeplinkNavigator
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import org.koin.core.qualifier.named
import org.koin.dsl.module

val fieldsModule = module {

    // The entity type arrives as the first definition parameter
    quatetoViewModel { (entityType: EntityType) ->
        EntityFieldsViewModel(entityType)
    }

    // Registered under a qualifier, so lookups must ask for named("fields_editing") to get this
    // navigator.
    single<DeeplinkNavigator>(named("fields_editing")) { EditingDeepLinkHandler }

}

fun Property.isPersisted(): Boolean {
    // An id of -1 is the only value treated as not persisted.
    return id != -1L
}

fun Property.isOptional(): Boolean {
    return !required
}

fun Property.isCustom(): Boolean {
    return field == PropertyType.CUSTOM
}

fun Property.isReorderable(): Boolean {
    // Custom fields can always be reordered. Built-in ones can only be reordered when the entity
    // type is neither DEAL nor TASK, so a built-in field of UNKNOWN type can be reordered.
    return field == PropertyType.CUSTOM || (entityType != EntityType.DEAL && entityType != EntityType.TASK)
}
