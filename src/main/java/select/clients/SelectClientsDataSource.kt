/*
 * Supplies rows for the client picker. fetchRemote asks ClientRepository for up to 50 clients
 * matching the current query and the no-organization flag, then drops any whose id is in
 * initialIds. mapToItems turns each returned client into a ClientItem built with the same query
 * text. The multi-select flag returned by isMultiSelect is passed to every item.
 */
package select.clients

import android.content.Context
import app.items3.DecoratedItem
import app.items3.Decorations
import client.repository.ClientRepository
import com.belbero.model.contact.Client
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Job
import org.koin.core.component.inject
import ui.select.SelectionStore

class SelectClientsDataSource(
    private val withoutOrganization: Boolean,
    private val initialIds: List<Long>,
    parentJob: Job,
) : SelectionStore<Client>(parentJob) {

    private val clientApi by inject<ClientRepository>()
    private val context by inject<Context>()

    private var expandable = false
    override val isMultiSelect: Boolean
        get() = expandable

    override suspend fun mapToItems(list: List<Client>): List<ClientItem> {
        // Items keep the order of the fetched list, and each one first gets a plain divider.
        val items: List<ClientItem> = list.map {
            ClientItem(
                model = it,
                selectable = isMultiSelect,
                decorations = Decorations(divider = true),
                query = query.value,
                context = context
            )
        }
        // Only the last row swaps its divider for a bottom shadow and a 16dp bottom offset. An
        // empty list is returned unchanged.
        items.lastOrNull()?.apply {
            decorations = Decorations(bottomShadow = true, bottomOffsetsDp = 16)
        }
        return items
    }

    // Clients that were already picked are left out of the results.
    override suspend fun fetchRemote(list: List<DecoratedItem<*>>): LoadResult<List<Client>> =
        clientApi.fetchClients(
            pageSize = 50,
            noOrganization = withoutOrganization,
            query = query.value.ifEmpty { null },
        ).run {
            // An empty query was sent as null. Each result kind is rebuilt with the same id
            // filter, so already-picked clients are excluded from successful, failed and loading
            // results alike. When data on Failure or Loading is null it stays null, and a blank
            // message becomes null. For example, a Success with ids [3, 7, 9] and initialIds [7]
            // yields [3, 9] with the original code.
            when (this) {
                is LoadResult.Success ->
                    LoadResult.Success(
                        payload.filter { it.id !in initialIds },
                        code,
                        message?.ifBlank { null },
                    )

                is LoadResult.Failure ->
                    LoadResult.Failure(
                        error,
                        data?.filter { it.id !in initialIds },
                        apiErrors,
                        code,
                        message?.ifBlank { null },
                    )

                is LoadResult.Loading ->
                    LoadResult.Loading(data?.filter { it.id !in initialIds })
            }
        }

}
