package app.inbox.requests

import app.config.AppFeatures
import app.datastore.addon.AddonsDataStore
import app.di2.ProfileStore
import app.inbox.repository.InboxFilterStore
import app.inbox.repository.RequestsDataSource
import app.inbox3.InboxRepository
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.BootstrapRepository
import app.route.SocketClient
import app.ui.awaitFirst
import app.ui3.TextResource
import co.quateto.core.model.InboxEvent
import com.belbero.model.addon.AddonStatus
import com.belbero.model.inbox.InboxMeta
import com.belbero.model.inbox.InboxRequestsFilter
import com.belbero.model.inbox.RequestStatus
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class RequestsViewModel : TaggedCoroutineHost() {

    private val requestApi: InboxRepository by inject()
    private val settings: BootstrapRepository by inject()
    private val eventBus: SocketClient by inject()
    private val filterStore: InboxFilterStore by inject()
    private val analytics: ProfileStore by inject()

    private val addonRepository: AddonsDataStore by inject {
        // The "mp" scheme hands the store a fixed set of channels.
        parametersOf(
            when (AppFeatures.scheme) {
                "mp" -> listOf("calls", "email", "touch-whatsapp")
                else -> emptyList()
            }
        )
    }

    /** Active search query. */
    var query = ""
        private set

    /** Header meta; null until loaded and while a refresh runs. */
    val meta = MutableStateFlow<InboxMeta?>(null)

    /** One-shot UI events. */
    val events = MutableSharedFlow<RequestResult>()

    /**
     * Both ACTIVE sources differ only in preTriagedByAi; INACTIVE and SNOOZED pass null for it.
     * All four share callerScope and get the same filter in init.
     */
    val statusTabs = listOf(
        RequestsDataSource(
            status = RequestStatus.ACTIVE,
            responsibleFilter = false,
            parentJob = job,
        ),
        RequestsDataSource(
            status = RequestStatus.ACTIVE,
            responsibleFilter = true,
            parentJob = job,
        ),
        RequestsDataSource(
            status = RequestStatus.INACTIVE,
            responsibleFilter = null,
            parentJob = job,
        ),
        RequestsDataSource(
            status = RequestStatus.SNOOZED,
            responsibleFilter = null,
            parentJob = job,
        ),
    )

    val connectionState = eventBus.connectedState

    /** Current filter, shared by the screen's tab sources. Null until
     *  the stored value loads. */
    val filterState = MutableStateFlow<InboxRequestsFilter?>(null)

    /** True when the filter differs from [InboxRequestsFilter.default]. */
    private val hasActiveFilters = filterState.map {
        // Null also counts as differing, so this is true until the stored filter loads.
        it != InboxRequestsFilter.default
    }

    /** True while at least one messaging channel is active. */
    private val hasChannels = addonRepository.data.map {
        it.activeChannels().isNotEmpty()
    }


    init {
        scope.launch {
            // Restore the stored filter first, then pre-select the
            // active channels on top.
            val stored = filterStore.readCurrent()
            val channels = addonRepository.readCurrent()
            // Active channels are merged into the stored ones on every start, so a channel active
            // now is selected even if the stored filter lacks it.
            val preselected = stored.copy(
                channels = stored.channels + channels.activeChannels(),
            )
            // Set before refreshMeta runs, so its wait for a filter does not hang.
            filterState.value = preselected
            // Push the merged filter into every tab source, then
            // persist it.
            statusTabs.forEach { it.filterFlow.value = preselected }
            // The merged filter is what gets stored, so the next start reads the preselected
            // channels back.
            filterStore.updateData(preselected)
            // Refresh meta now and again on every inbox event.
            refreshMeta()
            // Registered after the first refresh; non-inbox events trigger nothing.
            eventBus.listenOn(scope) { event ->
                if (event is InboxEvent) refreshMeta()
            }
        }
    }

    /** Keys of the active messenger channels. */
    private fun Map<String, AddonStatus>.activeChannels(): Set<String> = keys
        .filter {
            // A key counts only if it is in this list and its status is ACTIVE; any other addon
            // key is dropped.
            when (it) {
                "telegram", "whatsapp", "instagram", "avito", "vk", "personal_whatsapp", "email", "calls" -> true
                else -> false
            }
        }
        .filter { this[it] == AddonStatus.ACTIVE }
        .toSet()

    private fun refreshMeta(): Job =
        scope.launch {
            // Clear the old meta while reloading.
            meta.value = null
            // Wait for the filter to load.
            val filter = filterState.filterNotNull().awaitFirst()
            // Fetch with the current filter and search query.
            // On failure or any other result, meta stays null from the clear above.
            when (val result = requestApi.meta(scope = filter, query = query)) {
                is LoadResult.Success -> meta.value = result.payload
                is LoadResult.Failure -> events.emit(
                    TextResource(message = result.message),
                )
                else -> Unit
            }
        }

}
