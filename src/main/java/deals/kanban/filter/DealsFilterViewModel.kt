/*
 * Builds and holds the deal filter for one funnel. On creation it loads the saved filter for
 * funnelId, turns the status item, the participant item and the visible multi-select deal
 * properties into form fields, and publishes them with apply and clear buttons. Status and tag
 * fields are watched, so their input is copied into filterState. Participants are set only by
 * awaitParticipants and clearParticipants. Fields appear only after the init coroutine finishes,
 * so clearFilters called earlier resets filterState but no fields.
 */
package deals.kanban.filter

import android.content.Context
import app.attachment.field.PropertyItem
import app.attachment.field.SpinnerFieldItem
import app.attachment.field.TagsFieldItem
import app.config.AppSettings
import app.coroutines.collectIn
import app.deals.R
import app.deals.kanban.KanbanFilterStore
import app.deals.list.ButtonItem
import app.form.SubmitButtonItem
import app.filter.DealStateAdapter
import app.filter.UserFilterAdapter
import app.items3.DecoratedItem
import app.navigation.TaggedCoroutineHost
import app.repository2.CustomTagRepository
import app.repository2.FunnelRepository
import app.results.loadUsers
import app.selection.UserSelectionRequest
import co.quateto.core.model.DealState
import co.quateto.deals.repository.FunnelFilter
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.tag.TagPropertyId
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectableUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class DealsFilterViewModel(private val funnelId: Long) : TaggedCoroutineHost() {

    companion object

    /**
     * Reached only through its contactRepository, which supplies the deal properties.
     */
    private val filterRepository by inject<AppSettings>()
    private val funnelRepository by inject<FunnelRepository>()
    private val tagRepository by inject<CustomTagRepository>()
    /**
     * Holds the saved filters keyed by funnel id.
     */
    private val userRepository by inject<KanbanFilterStore>()
    private val context by inject<Context>()

    // Synthetic properties with ids -1 (status) and -2 (participants)
    private val defaultProperties by lazy {
        val defaultStatusProperty = Property(-1, context.getString(R.string.deal_status_hint))
        val defaultParticipantsProperty =
            Property(-2, context.getString(R.string.filter_participant_hint))
        listOf(defaultStatusProperty, defaultParticipantsProperty)
    }

    /**
     * Adapters given to the two spinners; participantState is refreshed each time the participant
     * list changes.
     */
    private val statusState = DealStateAdapter()
    private val participantState = UserFilterAdapter()

    val filterState = MutableStateFlow(FunnelFilter.default)

    val fieldItems = MutableStateFlow<List<DecoratedItem<*>>>(emptyList())

    init {
        scope.launch {
            // Falls back to the default filter when nothing is saved for this funnel.
            filterState.value = userRepository.readCurrent().filters[funnelId] ?: FunnelFilter.default

            val properties = filterRepository.contactRepository.propertiesOf(
                entityType = EntityType.DEAL
            )

            // A null list (unknown funnel or no visibility list) keeps every multi-select
            // property.
            val visibleProperties = funnelRepository.getFunnelById(funnelId)?.visiblePropertiesIds

            val multiselectProperties = properties.filter {
                (visibleProperties == null || it.id in visibleProperties)
                        && it.dataType == DataType.MULTI_SELECT
            }

            // Emits only true, so every field built below is enabled.
            val isTaskProcessing = flowOf(true)
            // Seeds the adapter with the saved participants before the participant spinner is
            // built.
            participantState.setUsers(filterState.value.participants)

            val propertyFields = (listOf(
                defaultProperties[0], // status
                defaultProperties[1], // participant
            ) + multiselectProperties).map {
                when (it.id) {
                    // The saved state's enum ordinal is used as the start index, so a state with
                    // ordinal 2 opens at position 2.
                    defaultProperties[0].id -> SpinnerFieldItem(
                        property = it,
                        initialPosition = filterState.value.state.ordinal,
                        enabled = isTaskProcessing,
                        adapter = statusState,
                        iconRes = R.drawable.ic_status,
                    )

                    defaultProperties[1].id -> SpinnerFieldItem(
                        property = it,
                        initialPosition = if (filterState.value.participants.isNotEmpty()) 1 else 0,
                        adapter = participantState,
                        enabled = isTaskProcessing,
                        iconRes = R.drawable.ic_participants,
                    )

                    else -> TagsFieldItem(
                        property = it,
                        enabled = isTaskProcessing,
                        getTags = { ids ->
                            tagRepository.tagsByIds(TagPropertyId.fromProperty(it), ids).data ?: emptyList()
                        },
                        initialIds = filterState.value.tags[it.id] ?: emptyList(),
                        parentJob = job,
                        actionIcon = R.drawable.ic_tags,
                    )
                }
            }.onEach {
                // Each field gets a 16 offset; the two buttons after the fields get 24.
                watchForField(it)
                it.setTopOffset(16)
            }

            fieldItems.value = propertyFields + SubmitButtonItem(R.string.deals_filter_apply).setTopOffset(24) +
                ButtonItem(R.string.filter_clear).setTopOffset(24)
        }
    }

    /**
     * Dispatches on the ids -1 and -2 given to the synthetic properties. The unchecked casts hold
     * only because the init block builds a spinner for those ids and a TagsFieldItem for every
     * other id. The participant spinner is not watched.
     */
    private fun watchForField(field: PropertyItem<out Any?>) {
        when (field.property.id) {
            -1L -> (field as SpinnerFieldItem<DealState>).inputFlow.collectIn(scope) { status ->
                filterState.update { it.copy(state = status) }
            }

            -2L -> Unit

            else -> (field as TagsFieldItem).selectedIds.collectIn(scope) { tags ->
                filterState.update {
                    // Map plus replaces the entry for this property, so tags {5: [1]} with new
                    // selection [2, 3] becomes {5: [2, 3]}.
                    it.copy(tags = it.tags + (field.property.id to tags))
                }
            }
        }
    }

    /**
     * Keeps only the SelectableUser.User entries from the loaded selection, then writes them to
     * both filterState and the adapter.
     */
    fun awaitParticipants() = scope.launch {
        val currentUsers = UserSelectionRequest.loadUsers()

        val participants = currentUsers.filterIsInstance<SelectableUser.User>()
            .map { it.user }

        filterState.update { it.copy(participants = participants) }

        participantState.setUsers(participants)
    }

    fun clearFilters() {
        // Type arguments are erased at runtime, so this filter matches both spinners and only the
        // id test picks the status spinner.
        fieldItems.value
            .filterIsInstance<SpinnerFieldItem<DealState>>()
            .firstOrNull { it.property.id == -1L }
            ?.selectedIndex
            ?.let { it.value = 0 }

        fieldItems.value
            .filterIsInstance<SpinnerFieldItem<User>>()
            .firstOrNull { it.property.id == -2L }
            ?.selectedIndex
            ?.let { it.value = 0 }

        participantState.setUsers(emptyList())

        fieldItems.value.filterIsInstance<TagsFieldItem>()
            .forEach { it.selectedIds.value = emptyList() }

        // Runs after every field is reset, so the filter ends at its default.
        filterState.value = FunnelFilter.default
    }

    /**
     * Clears only the participants and keeps the status and tag parts of the filter.
     */
    fun clearParticipants() {
        filterState.update { it.copy(participants = emptyList()) }
        participantState.setUsers(emptyList())
    }
}
