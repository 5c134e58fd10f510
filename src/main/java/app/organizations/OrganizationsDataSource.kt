/*
 * Keeps a paged, name-sorted list of organizations in step with a search query and with
 * organization notifications. Pages come from the organization repository, each continuing after
 * the last contact item shown; they are mapped to tasks and then to decorated items for display.
 * Created, updated and deleted events edit the loaded list in place, and the returned flag reports
 * whether it changed.
 */
package app.organizations

import android.content.Context
import app.inbox2.ContactItem
import app.items3.DecoratedItem
import app.inbox2.OrganizationTask
import app.inbox2.asOrganizationTasks
import app.organization.OrganizationRepository
import app.repository2.SimpleDataSource
import co.quateto.core.model.DeleteEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.NotificationEvent
import co.quateto.core.model.OrganizationEvent
import com.belbero.model.contact.Organization
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.koin.core.component.inject

class OrganizationsDataSource(
	parentJob: Job
) : SimpleDataSource<OrganizationTask>(
	observeNotifications = true,
	parentJob = parentJob
) {

	private val context: Context by inject()
	private val organizationDao: OrganizationRepository by inject()

	override suspend fun mapToItems(items: List<OrganizationTask>): List<DecoratedItem<*>> {
		return ContactItem.buildOrganizationItems(items, context, query.value)
	}

	override fun isChanged(current: String, updated: String): Boolean {
		// A query change counts only when it clears the search or has at least three characters:
		// "ab" to "abc" counts, "a" to "ab" does not.
		return updated != current && (updated.isBlank() || updated.length > 2)
	}

	/**
	 * Removes only the first entry with that id and returns false when none is loaded.
	 */
	private fun removeById(id: Long, items: MutableList<OrganizationTask>): Boolean {
		val index = items.indexOfFirst {it.organization.id == id}
		return if (index != -1) {
			items.removeAt(index)
			true
		} else false
	}

	// Position of the first entry that sorts after the organization; -1 when there is none
	// or when that entry is the last one loaded.
	private fun findSortedIndex(ownership: Organization, items: List<OrganizationTask>): Int {
		val index = items.indexOfFirst {
			// Two unnamed organizations are ordered by id, and an unnamed organization goes before
			// every named one; named ones compare case-insensitively.
			if (it.organization.name.isEmpty() && ownership.name.isEmpty())
				it.organization.id > ownership.id
			else (it.organization.name.isNotEmpty() && ownership.name.isEmpty()) ||
				it.organization.name.compareTo(ownership.name, true) > 0
		}
		return if (index != items.size - 1) index else -1
	}

	/**
	 * Moves a created or updated organization to its sorted place, dropping any stale copy first.
	 */
	private suspend fun upsertOrganization(
		organization: Organization,
		items: MutableList<OrganizationTask>
	): Boolean = withContext(Dispatchers.Default) {
		val index = items.indexOfFirst {it.organization.id == organization.id}
		if (index != -1)
			items.removeAt(index)
		val newIndex = findSortedIndex(organization, items)
		// An organization sorting past the loaded entries is not inserted, so the result then
		// reports only whether a stale copy was removed.
		if (newIndex != -1) {
			val mappers = listOf(organization).asOrganizationTasks(getKoin())
			items.addAll(newIndex, mappers)
		} else index != -1
	}

	override suspend fun fetchRemote(items: List<DecoratedItem<*>>): LoadResult<List<OrganizationTask>> {
		val search = query.value
		// The last contact item's id is the cursor, so each request continues after what is
		// already shown.
		val requestLast = items.lastOrNull {it is ContactItem} as? ContactItem
		val result = organizationDao.organizations(
			name = search,
			requestLimit = threshold,
			requestLast = requestLast?.id,
			sortedBy = "name",
			sort = "asc"
		)
		return when (result) {
			is LoadResult.Success -> LoadResult.Success(
				result.payload.asOrganizationTasks(getKoin()),
				result.code,
				result.message?.takeUnless {it.isBlank()}
			)

			is LoadResult.Failure -> LoadResult.Failure(
				result.error,
				result.data?.asOrganizationTasks(getKoin()),
				result.apiErrors,
				result.code,
				result.message?.takeUnless {it.isBlank()}
			)

			is LoadResult.Loading -> LoadResult.Loading(
				result.data?.asOrganizationTasks(getKoin())
			)
		}
	}

	override suspend fun shouldReload(event: NotificationEvent, items: List<OrganizationTask>): Boolean {
		// Edits the list this source holds rather than the list passed in.
		val items = this.items
		return when (event) {
			is OrganizationEvent -> when (event.key) {
				EventKey.ORGANIZATION_CREATED,
				EventKey.ORGANIZATION_UPDATED -> upsertOrganization(event.trackable, items)
				else -> false
			}

			is DeleteEvent -> when (event.key) {
				EventKey.ORGANIZATION_DELETED -> removeById(event.entityId, items)
				else -> false
			}

			else -> false
		}
	}
}
