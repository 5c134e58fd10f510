/*
 * Serves the paged, filtered clients list. fetchRemote loads pages from the client repository in
 * ascending full-name order, using the last shown contact as the cursor and the current Filter for
 * tag and list type, and wraps each client as a client task. mapToItems turns those tasks into
 * list items, with an optional banner at the top. shouldReload applies client notifications
 * directly to the loaded list, inserting, replacing or removing entries in name order, and returns
 * whether the list changed. Fetching and upserting both read the filter through
 * filterState.awaitNotNull().
 */
package app.organizations

import android.content.Context
import app.config.AppFeatures
import app.flows.awaitNotNull
import app.datastore.SimpleDataStore
import app.datastore.whoCallsBanner
import app.items3.DecoratedItem
import app.deals.list.DialogItem
import app.di3.R
import app.inbox2.ClientInbox
import app.inbox2.ContactItem
import app.inbox2.asClientTasks
import app.repository2.SimpleDataSource
import client.repository.ClientRepository
import co.quateto.core.model.ClientEvent
import co.quateto.core.model.ClientListType
import co.quateto.core.model.DeleteEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.NotificationEvent
import co.quateto.core.model.TagOption
import com.belbero.model.contact.Client
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyValue
import com.belbero.networking.LoadResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import org.koin.core.component.inject

/**
 * A data source for the clients list. Filters clients by list type (active or archived)
 * and by tag.
 */
class ClientsDataSource(parentJob: Job) :
    SimpleDataSource<ClientInbox>(
        observeNotifications = true,
        parentJob = parentJob,
    ) {

    private val context: Context by inject()
    private val clientApi: ClientRepository by inject()
    private val settings: SimpleDataStore by inject()
    /**
     * Client tasks built by asClientTasks run in this scope, which combines the Default dispatcher
     * with loadScope.
     */
    private val scope2: CoroutineScope = CoroutineScope(Dispatchers.Default + loadScope)
    val filterState = MutableStateFlow<Filter?>(null)
    /**
     * False both for null and for any Filter equal to Filter.default, since data class equality
     * compares field by field.
     */
    val filterActive: Flow<Boolean> = filterState.map { it != null && it != Filter.default }

    private fun removeClientById(id: Long, list: MutableList<ClientInbox>): Boolean {
        val index = list.indexOfFirst { it.client.id == id }
        // True only when a client with that id was found and removed.
        return index != -1 && list.removeAt(index) != null
    }

    // -1 when there is no position, or when the client would go before the last loaded item
    private fun findInsertIndex(client: Client, list: List<ClientInbox>): Int {
        // Because && binds tighter than ||, an item matches when its name sorts after the client's
        // name ignoring case, or when the names are exactly equal and its order number is larger.
        // Example: names Anna, Boris, Vera and new Bella gives 1. New Clara would go at index 2,
        // which is the last index, so the result is -1.
        return list.indexOfFirst {
            it.client.fullName.compareTo(client.fullName, true) > 0
                    || it.client.fullName == client.fullName
                    && it.client.orderNumber() > client.orderNumber()
        }.takeIf { it != list.lastIndex } ?: -1
    }

    /**
     * Uses the same threshold of more than two characters as isChanged.
     */
    private fun hasSearchQuery(): Boolean = query.value.length > 2

    private fun matchesFilter(client: Client, filter: Filter): Boolean {
        val query = query.value
        // Tag ids come from the first MultiSelect LIST_TAGS property, or are empty if there is
        // none.
        val tagIds = (client.properties.firstOrNull {
            it is PropertyValue.MultiSelect && it.field == PropertyType.LIST_TAGS
        } as? PropertyValue.MultiSelect)?.value.orEmpty()
        if ((client.archivedAt != null) != filter.isArchived) return false
        if (filter.tagId != null && filter.tagId !in tagIds) return false
        if (query.isNotEmpty()) {
            // Only a query that parses as an integer can match, and it must equal the order number
            // exactly.
            val orderNumber = query.toIntOrNull()?.let { it == client.orderNumber() } == true
            // The client is kept if any one of these fields contains the query, ignoring case.
            if (!client.fullName.contains(query, ignoreCase = true)
                && !client.additional.orEmpty().contains(query, ignoreCase = true)
                && !client.address.orEmpty().contains(query, ignoreCase = true)
                && client.emails.none { it.contains(query, ignoreCase = true) }
                && !client.organization?.inn.orEmpty().contains(query, ignoreCase = true)
                && !client.organization?.name.orEmpty().contains(query, ignoreCase = true)
                && !orderNumber
            ) return false
        }
        return true
    }

    /**
     * Returns true if the list changed. An edited client that no longer matches the filter is
     * still removed, and the result is true.
     */
    private suspend fun upsertClient(client: Client, list: MutableList<ClientInbox>): Boolean {
        val index = list.indexOfFirst { it.client.id == client.id }
        if (index != -1) list.removeAt(index)
        // With no insert position the client is not re-added, so the result reflects only the
        // removal.
        val insertIndex = findInsertIndex(client, list).takeIf { it != -1 } ?: return index != -1
        val filter = filterState.awaitNotNull()
        if (!matchesFilter(client, filter)) return index != -1
        val tasks = listOf(client).asClientTasks(getKoin(), scope2)
        list.addAll(insertIndex, tasks)
        return true
    }

    override suspend fun mapToItems(items: List<ClientInbox>): List<DecoratedItem<*>> {
        // Requires both the stored setting and the feature flag.
        val bannerAllowed = settings.whoCallsBanner().fetchValue() && AppFeatures.isWhoCallsEnabled()
        val banner = if (bannerAllowed) {
            DialogItem.create(
                title = R.string.clients_banner_title,
                icon = R.drawable.clients_banner_icon,
                message = R.string.clients_banner_message,
                positiveText = R.string.clients_banner_action,
            )
        } else null
        return buildList {
            if (banner != null) add(banner)
            addAll(ContactItem.buildClientItems(items, context, query.value))
        }
    }

    /**
     * Example: going from "" to "ab" gives false, "abc" gives true, and clearing "abc" to "" gives
     * true.
     */
    override fun isChanged(current: String, updated: String) =
        updated != current && (updated.isBlank() || updated.length > 2)

    override suspend fun fetchRemote(list: List<DecoratedItem<*>>): LoadResult<List<ClientInbox>> {
        val filter = filterState.awaitNotNull()
        // filterIsInstance skips the banner. The cursor is null for the first page.
        val cursorId = list.filterIsInstance<ContactItem>().lastOrNull()?.id
        // The name ordering here matches the ordering used by findInsertIndex for local inserts.
        val result = clientApi.fetchClientPage(
            pageSize = threshold,
            query = query.value,
            ordering = "full_name",
            orderingDirection = "asc",
            clientId = cursorId,
            labelId = filter.tagId,
            activityIsOk = filter.listTypeIndex,
        )
        // Each variant is rebuilt with its clients wrapped as tasks, and blank messages become
        // null.
        return when (result) {
            is LoadResult.Success -> LoadResult.Success(
                result.payload.data.asClientTasks(getKoin(), scope2),
                result.code,
                result.message?.takeUnless { it.isBlank() },
            )

            is LoadResult.Failure -> LoadResult.Failure(
                result.error,
                result.data?.data?.asClientTasks(getKoin(), scope2),
                result.apiErrors,
                result.code,
                result.message?.takeUnless { it.isBlank() },
            )

            is LoadResult.Loading -> LoadResult.Loading(
                result.data?.data?.asClientTasks(getKoin(), scope2)
            )
        }
    }

    override suspend fun shouldReload(
        event: NotificationEvent, items: List<ClientInbox>
    ): Boolean {
        // The edits are made on this.items, not on the items parameter.
        val list = this.items
        // While a search query is active, events leave the list untouched and no reload is
        // requested.
        if (hasSearchQuery()) return false
        return when (event) {
            is ClientEvent -> when (event.key) {
                EventKey.CLIENT_UPDATE, EventKey.CLIENT_CREATE -> upsertClient(event.trackable, list)
                // When the view is not archived, including a null filter, an archived client is
                // removed. When the view is archived, it is upserted.
                EventKey.CLIENT_ARCHIVE -> {
                    val filter = filterState.value
                    if (filter?.isArchived != true) {
                        removeClientById(event.trackable.id, list)
                    } else upsertClient(event.trackable, list)
                }

                else -> false
            }

            is DeleteEvent if !hasSearchQuery() -> when (event.key) {
                EventKey.CLIENT_DELETE -> removeClientById(event.entityId, list)
                else -> false
            }

            else -> false
        }
    }

    fun hideBanner() = operation { render(this) }

    data class Filter(val clientListType: ClientListType, val tagOption: TagOption) {
        val isArchived get() = clientListType == ClientListType.ARCHIVED
        /**
         * The ordinal is sent as activityIsOk, so reordering ClientListType changes the request.
         */
        val listTypeIndex get() = clientListType.ordinal
        /**
         * A null tagId means no tag filtering, both in the request and in matchesFilter.
         */
        val tagId
            get() = when (tagOption) {
                is TagOption.All -> null
                is TagOption.Selected -> tagOption.tag.id
            }

        companion object {
            val default = Filter(ClientListType.ACTIVE, TagOption.all)
        }
    }
}
