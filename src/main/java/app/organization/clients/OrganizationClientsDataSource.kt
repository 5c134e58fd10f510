/*
 * Supplies a paged list of client inbox entries for one organization and keeps it up to date from
 * notifications. Each page is requested from the client repository based on how many contact rows
 * are already loaded. Raw results are wrapped into client tasks bound to a coroutine scope built
 * on the list scope's job. Incoming client events edit the shared items list in place, and the
 * Boolean returned tells the base class whether that list changed.
 */
package app.organization.clients

import android.content.Context

import app.inbox2.ClientInbox
import app.inbox2.ContactItem
import app.inbox2.asClientTasks
import app.items3.DecoratedItem
import app.repository2.SimpleDataSource

import client.repository.ClientRepository

import co.quateto.core.model.ClientEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.NotificationEvent

import com.belbero.networking.LoadResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job

import org.koin.core.component.inject

class OrganizationClientsDataSource(
    private val organizationId: Long,
    parentJob: Job
) : SimpleDataSource<ClientInbox>(observeNotifications = true, parentJob = parentJob) {

    private val context by inject<Context>()
    private val api by inject<ClientRepository>()
    /**
     * The scope's context includes the list scope's job, so coroutines started by the client tasks
     * are tied to that job.
     */
    private val scope = CoroutineScope(Dispatchers.Default + job)

    private val job: Job get() = listScope.coroutineContext.job

    override suspend fun mapToItems(items: List<ClientInbox>): List<DecoratedItem<*>> =
        ContactItem.createItems(items, context)

    override suspend fun fetchRemote(items: List<DecoratedItem<*>>): LoadResult<List<ClientInbox>> {
        // Integer division gives the number of pages already loaded; with threshold 20 and 45
        // contact rows, 45 / 20 = 2, so page 3 is requested next.
        val count = items.count { it is ContactItem } / threshold
        val result = api.fetchClients(
            pageSize = threshold,
            organizationId = organizationId,
            page = count + 1
        )

        // Each branch keeps codes, errors and API errors but converts any payload into client
        // tasks, and a blank message becomes null.
        return when (result) {
            is LoadResult.Success -> {
                LoadResult.Success(
                    payload = result.payload.asClientTasks(getKoin(), scope),
                    code = result.code,
                    message = result.message.takeUnless { it.isNullOrBlank() }
                )
            }

            is LoadResult.Failure -> {
                LoadResult.Failure(
                    error = result.error,
                    data = result.data?.asClientTasks(getKoin(), scope),
                    apiErrors = result.apiErrors,
                    code = result.code,
                    message = result.message.takeUnless { it.isNullOrBlank() }
                )
            }

            is LoadResult.Loading -> {
                LoadResult.Loading(data = result.data?.asClientTasks(getKoin(), scope))
            }
        }
    }

    override suspend fun shouldReload(event: NotificationEvent, list: List<ClientInbox>): Boolean {
        when (event) {
            is ClientEvent -> {
                // Only events for this organization are applied by key; other keys fall through to
                // the check below, which then returns false.
                if (event.trackable.organization?.id == organizationId) {
                    when (event.key) {
                        EventKey.CLIENT_CREATE -> {
                            return items.addAll(listOf(event.trackable).asClientTasks(getKoin(), scope))
                        }

                        EventKey.CLIENT_DELETE, EventKey.CLIENT_ARCHIVE -> {
                            return items.removeAll { it.client.id == event.trackable.id }
                        }

                        // Update replaces the entry by removing every task with the same client id
                        // and appending the fresh ones, so the result reports only whether the add
                        // changed the list.
                        EventKey.CLIENT_UPDATE -> {
                            val tasks = listOf(event.trackable).asClientTasks(getKoin(), scope)
                            items.removeAll { it.client.id == event.trackable.id }
                            return items.addAll(tasks)
                        }

                        else -> {}
                    }
                }
            }
            else -> {}
        }

        // A client moved to another organization no longer belongs to this list
        if (event is ClientEvent && event.trackable.organization?.id != organizationId)
            // A client event with a null organization also takes this path, because null never
            // equals organizationId.
            return items.removeAll { it.client.id == event.trackable.id }

        return false
    }

    fun getClientIds(): List<Long> {
        // Ids are read from itemsCopy rather than from the items list that shouldReload edits.
        return itemsCopy.map { it.client.id }
    }

}
