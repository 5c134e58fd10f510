/*
 * Keeps the editable list of custom properties for one entity type and saves it. The original
 * properties go into `fields`, and each emission there is rebuilt into display rows in
 * `fieldRows`. Edits, additions and reordering replace the whole list in `fieldRows`.
 * `processing`, also exposed as `hasChanges`, holds whether the rows differ from `fields`.
 * `confirmChanges` sends the rows to the service, and on success emits the saved list back into
 * `fields`, which rebuilds the rows. Most row edits run under `mutex`, so each one reads the
 * latest rows before writing.
 */
package app.fields.editing

import android.content.Context
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.config.AppSettings
import app.coroutines.collectIn
import app.coroutines.launchLocked
import app.deals.list.SpacerItem
import app.items3.DecoratedItem
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.BootstrapRepository
import app.selection.UserSelectionRequest
import app.ui3.BackAction
import app.ui3.ToastMessage
import co.quateto.core.model.PropertyBody
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.networking.LoadResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.core.component.inject

internal class EntityFieldsViewModel(private val entityType: EntityType) : TaggedCoroutineHost() {

    private val context: Context by inject()
    private val repository: AppSettings by inject()
    private val propertyService: BootstrapRepository by inject()

    /**
     * Replay of one lets `first()` and `combine` always see the latest list.
     */
    private val fields = MutableSharedFlow<List<Property>>(replay = 1)

    private val fieldRows = MutableSharedFlow<List<DecoratedItem<*>>>(replay = 1)
    val fieldItems: Flow<List<DecoratedItem<*>>> get() = fieldRows

    val processing = MutableStateFlow(false)
    val hasChanges: MutableStateFlow<Boolean> get() = processing

    init {
        // The load must finish before `combine` starts, because `combine` waits until both flows
        // have emitted.
        scope.launch(Dispatchers.Default) {
            val list = repository.contactRepository.propertiesOf(entityType, true)
            fields.emit(list)

            processing.emitAll(
                combine(fields, fieldRows) { list, fieldItems ->
                    val editableFields = fieldItems.filterIsInstance<PropertyItem>()
                    editableFields.hasChanges(list)
                }
            )
        }

        fields.collectIn(scope) {
            fieldRows.emit(buildFieldItems(it))
        }

        UserSelectionRequest.events().collectIn(scope) { event ->
            if (event is PropertyItem2) addNewField(event.property)
        }
    }

    /**
     * Rows are laid out as optional type header, section header, then either a placeholder or the
     * field rows, and always a trailing spacer last, which later edits depend on.
     */
    private fun buildFieldItems(fields: List<Property>): List<DecoratedItem<*>> = buildList {
        if (entityType in listOf(EntityType.DEAL, EntityType.TASK)) {
            add(
                EntityTypeHeaderItem2(entityType)
                    .setBackgroundColor(ColorIds.BACKGROUND, false)
                    .decorate()
            )
        }
        val header = EntityTypeHeaderItem(entityType)
        // The top offset is set only when the deal or task header was added above.
        if (isNotEmpty()) {
            header.setTopOffset(8).applyOffsets()
        }
        add(header)
        if (fields.isEmpty()) {
            add(CustomFieldsPlaceholderItem(context).decorate())
        } else {
            val fieldItems = fields.map {
                PropertyItem(it)
                    .setDivider(true)
                    .setBackgroundColor(ColorIds.BACKGROUND, false)
            }
            // Only the last field row drops its divider, so a single field has none.
            fieldItems.lastOrNull()?.decorate()?.setDivider(false)
            addAll(fieldItems)
        }
        add(SpacerItem(88))
    }

    /**
     * New fields are added without `mutex`, using a snapshot of the rows taken when the coroutine
     * runs.
     */
    private fun addNewField(field: Property) = scope.launch {
        val currentItems = fieldRows.first().toMutableList()

        // The trailing spacer is skipped, so this is either the placeholder, the previous last
        // field or the header.
        val lastItem = currentItems.findLast { it !is SpacerItem }
        when (lastItem) {
            is CustomFieldsPlaceholderItem -> {
                currentItems.remove(lastItem)
            }

            is PropertyItem -> lastItem.setBottomShadow(false)

            else -> Unit
        }

        val item = PropertyItem(field)
            .decorate()
            .setDivider(true)
            .setBackgroundColor(ColorIds.BACKGROUND, false)
        // Insert just before the trailing spacer
        currentItems.add(currentItems.size.dec(), item)

        (lastItem as? PropertyItem)?.setDivider(true)
        // The new item is now last, so it takes over the no-divider style from the previous last
        // row.
        item.setDivider(false)

        // Refreshing all field rows keeps the dividers and shadows consistent after the insert.
        currentItems.filterIsInstance<PropertyItem>().forEach {
            it.refresh()
        }

        fieldRows.emit(currentItems)
    }

    /**
     * The list comparison is order-sensitive, so a reordered, added or renamed field counts as a
     * change. For example, a new field with id 0 maps to id null and makes the lists differ in
     * size. A row's `editing` flag is compared as `deleted`, and the original fields are always
     * non-deleted.
     */
    private fun List<PropertyItem>.hasChanges(originalFields: List<Property>): Boolean {
        val viewState = mapTo(mutableListOf()) {
            with(it.property) {
                PropertyBody(
                    id = id.takeIf { id != 0L },
                    name = name,
                    field = field,
                    dataType = dataType,
                    hidden = it.hidden,
                    deleted = it.editing
                )
            }
        }
        val originalState = originalFields.mapTo(mutableListOf()) {
            PropertyBody(
                id = it.id,
                name = it.name,
                field = it.field,
                dataType = it.dataType,
                hidden = it.hidden,
                deleted = false
            )
        }
        return viewState != originalState
    }

    suspend fun confirmChanges(): RequestResult {
        val result = CompletableDeferred<RequestResult>()
        // `NonCancellable` lets the save and the refresh of `fields` finish even if the caller
        // stops awaiting. The mutex keeps row edits from interleaving with the snapshot taken
        // here.
        scope.launchLocked(mutex, NonCancellable + Dispatchers.Default) {
            val service = propertyService
            val type = entityType

            val editableFields = fieldRows.first().filterIsInstance<PropertyItem>()
            val viewState = editableFields.map {
                with(it.property) {
                    PropertyBody(
                        id = id.takeIf { id != 0L },
                        name = name,
                        field = field,
                        dataType = dataType,
                        hidden = it.hidden,
                        deleted = it.editing
                    )
                }
            }
            // The value is the UI action returned to the caller: a toast for success or failure,
            // otherwise a back action.
            val viewState2 = when (
                val local =
                    service.editFields(type, viewState)
            ) {
                is LoadResult.Success<List<Property>> -> {
                    AnalyticsTracker.track(
                        AnalyticsEvent.CUSTOM_PROPERTIES_CHANGED,
                        mapOf("type" to entityType.analyticsName)
                    )
                    // Re-emitting the saved list rebuilds the rows from the server, so
                    // `hasChanges` drops back to false.
                    fields.emit(local.payload)
                    ToastMessage(MessageIds.SAVED)
                }

                is LoadResult.Failure<*> -> {
                    // A name validation error is shown with its own message, and other failures
                    // get the generic save-failed toast.
                    val error = local.apiErrors.find {
                        it.field == "property.name"
                    }
                    if (error != null) {
                        ToastMessage(text = error.message)
                    } else {
                        ToastMessage(MessageIds.SAVE_FAILED)
                    }
                }

                else -> BackAction
            }
            result.complete(viewState2)
        }
        return result.await()
    }

    fun startEditing(item: PropertyItem) = replaceField(item) {
        PropertyItem(item.property, hidden = false, editing = true)
    }

    fun finishEditing(item: PropertyItem) = replaceField(item) {
        PropertyItem(item.property, hidden = true, editing = false)
    }

    fun renameField(item: PropertyItem, newName: String) = replaceField(item) {
        PropertyItem(
            item.property.copy(name = newName),
            hidden = item.hidden,
            editing = item.editing
        )
    }

    /**
     * Sets the same flags as `resetField`.
     */
    fun cancelEditing(item: PropertyItem) = replaceField(item) {
        PropertyItem(item.property, hidden = false, editing = false)
    }

    fun resetField(item: PropertyItem) = replaceField(item) {
        PropertyItem(item.property, hidden = false, editing = false)
    }

    /**
     * The item must still be in the current rows: `indexOf` matches by equality, and a missing
     * item gives -1, which makes the assignment throw. `copyFrom` carries data over from the old
     * item to its replacement.
     */
    private fun replaceField(item: PropertyItem, transform: () -> PropertyItem) =
        scope.launchLocked(mutex) {
            val currentItems = fieldRows.first().toMutableList()
            val itemPosition = currentItems.indexOf(item)

            val transformed = transform()
            currentItems[itemPosition] = transformed.copyFrom(item)

            fieldRows.emit(currentItems)
        }

    /**
     * Replaces all field rows with `items` in the given order, and that order is what the save
     * sends. A `SpacerItem` must be present, because -1 from `indexOfFirst` would make `addAll`
     * throw.
     */
    fun updateSorting(items: List<PropertyItem>) = scope.launchLocked(mutex) {
        val itemsList = fieldRows.first().toMutableList()
        itemsList.removeAll(EditableFieldPredicate)

        val startPosition = itemsList.indexOfFirst { it is SpacerItem }

        itemsList.addAll(startPosition, items)
        fieldRows.emit(itemsList)
    }
}
