/*
 * Builds a form for creating a funnel and submits it. On construction, a background coroutine
 * turns three fixed properties (name, members, stage template) into form items, adds a create
 * button, applies spacing and publishes the list through items. awaitUsers and createFunnel find
 * their target items in the current list by type, so they act only after that coroutine has stored
 * it. createFunnel sends the request and reports the outcome through events, as a close action or
 * as toast messages.
 */
package funnel.create

import app.ui3.CloseAction
import app.ui3.ToastMessage
import ui.stages.StageListAdapter
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import android.content.Context
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.feed.item.ButtonItem
import co.quateto.core.model.crm.FunnelRequest
import co.quateto.core.model.crm.deliverResult
import co.quateto.core.model.toAssignedUser
import co.quateto.funnel.R
import pipeline.PipelineType
import com.belbero.model.properties.DataType
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.belbero.model.user.select.SelectableUser
import com.belbero.networking.LoadResult
import app.attachment.field.AssignedUsersItem
import app.attachment.field.SimpleFieldItem
import app.attachment.field.SpinnerFieldItem
import app.attachment.field.VisibilityProvider
import app.items3.DecoratedItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import app.repository2.FunnelRepository
import app.results.loadUsers
import app.selection.UserSelectionRequest

class CreateFunnelViewModel : TaggedCoroutineHost() {

    private val funnelService: FunnelRepository by inject()
    private val context: Context by inject()
    /**
     * Holds the current form, and the other methods read items from it by class rather than by
     * position.
     */
    private val itemsFlow = MutableStateFlow<List<DecoratedItem<*>>>(emptyList())
    private val eventsFlow = MutableSharedFlow<RequestResult>()

    val items: MutableStateFlow<List<DecoratedItem<*>>> get() = itemsFlow
    val events: MutableSharedFlow<RequestResult> get() = eventsFlow

    init {
        // Runs on the Default dispatcher, and the list stays empty until this block assigns it.
        scope.launch(Dispatchers.Default) {
            val enabled = flowOf(true)
            // All three properties share id -1, so later lookups cannot tell them apart by id and
            // go by item class instead.
            val list = listOf(
                Property(-1, context.getString(R.string.funnel_items_title), PropertyType.NAME, DataType.STRING, false, EntityType.FUNNEL, true),
                Property(-1, context.getString(R.string.funnel_items_members), PropertyType.PERFORMERS, DataType.LIST, false, EntityType.FUNNEL, true),
                Property(-1, context.getString(R.string.funnel_items_template), PropertyType.STAGE, DataType.LIST, false, EntityType.FUNNEL, true)
            )
            val decoratedList = ArrayList<DecoratedItem<*>>()
            for (property in list) {
                // A property with any other field type yields null and is skipped, but each of the
                // three defined above matches a branch.
                val item = when (property.field) {
                    PropertyType.NAME -> SimpleFieldItem(property, null, enabled, R.drawable.ic_title)
                    PropertyType.PERFORMERS -> AssignedUsersItem(property, enabled)
                    PropertyType.STAGE -> SpinnerFieldItem(property, 0, StageListAdapter(), enabled, R.drawable.ic_flag)
                    else -> null
                }
                if (item != null) decoratedList.add(item)
            }
            // The button goes after the three field items, so the list has four entries.
            val allItems = decoratedList + ButtonItem(R.string.funnel_create)
            for (item in allItems) item.setTopOffset(20).setLeftOffset(16).setRightOffset(16)
            // Only the first item, the name field, gets the bottom offset, the top shadow and the
            // bottom line.
            allItems.firstOrNull()?.let { first ->
                first.setBottomOffset(16).topShadow().withBottomLine()
            }
            // Makes the last item that implements VisibilityProvider visible, and changes nothing
            // if no item implements it.
            allItems.filterIsInstance<VisibilityProvider>().lastOrNull()?.visible?.value = true
            itemsFlow.value = allItems
        }
    }

    /**
     * Keeps only SelectableUser.User entries from the selection result and passes them to the
     * first AssignedUsersItem, with the list size as the count. Three chosen users, for example,
     * give a list of three and a count of 3.
     */
    fun awaitUsers(): Job = scope.launch {
        val selected = UserSelectionRequest.loadUsers()
            .filterIsInstance<SelectableUser.User>()
        val assignedList = selected.mapTo(ArrayList()) { it.user.toAssignedUser() }
        itemsFlow.value.filterIsInstance<AssignedUsersItem>().firstOrNull()?.setAssigned(assignedList, assignedList.size)
    }

    fun createFunnel(): Job = scope.launch {
        // Each lookup returns early while the form is still empty, so no request is sent before
        // the init coroutine finishes.
        val nameItem = itemsFlow.value.filterIsInstance<SimpleFieldItem>().firstOrNull() ?: return@launch
        val stageItem = itemsFlow.value.filterIsInstance<SpinnerFieldItem<*>>().firstOrNull() ?: return@launch
        val performersItem = itemsFlow.value.filterIsInstance<AssignedUsersItem>().firstOrNull() ?: return@launch
        val name = nameItem.text.value
        // The stage names come from the string-array resource that the selected PipelineType
        // points to, so the spinner's raw value must be a PipelineType.
        val stages = context.resources.getStringArray((stageItem.rawValue as PipelineType).stages).toList()
        // Only the ids of the assigned performers go into the request.
        val performers = performersItem.value.map { it.id }
        val result = funnelService.createFunnel(FunnelRequest.create(name, stages, performers))
        when (result) {
            is LoadResult.Success -> {
                AnalyticsTracker.track(AnalyticsEvent.FUNNEL_CREATED)
                UserSelectionRequest.deliverResult(result.payload)
                eventsFlow.emit(CloseAction)
            }
            is LoadResult.Failure -> {
                // An error for the "funnel.name" field is written into the name item. Every other
                // error becomes its own toast, so three such errors emit three toasts.
                for (apiError in result.apiErrors) {
                    if (apiError.field == "funnel.name") nameItem.setValue(apiError.message)
                    else eventsFlow.emit(ToastMessage(text = apiError.message))
                }
                // Sets the create button's enabled flag back to true once all errors have been
                // handled.
                itemsFlow.value.filterIsInstance<ButtonItem>().firstOrNull()?.enabled?.value = true
            }
            else -> Unit
        }
    }
}
