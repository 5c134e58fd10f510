/*
 * Single-choice data source that searches organizations through the repository, hides those whose
 * ids were passed in as already chosen, and maps the results to OrganizationItem rows. fetchRemote
 * produces the filtered LoadResult, and mapToItems turns its payload into decorated items using
 * the current query for highlighting.
 */
package select.organizations

import android.content.Context
import app.items3.DecoratedItem
import app.items3.Decorations
import app.organization.OrganizationRepository
import com.belbero.model.contact.Organization
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Job
import org.koin.core.component.inject
import ui.select.SelectionStore

class SelectOrganizationsDataSource(
    private val initialIds: List<Long>,
    job: Job,
) : SelectionStore<Organization>(job) {

    private val api: OrganizationRepository by inject()
    private val context: Context by inject()

    override val isMultiSelect = false

    override suspend fun mapToItems(items: List<Organization>): List<OrganizationItem> {
        val query = query.value
        // Every row first gets a divider; the block below then overrides the first row's
        // decorations.
        return items.map { OrganizationItem(it, isMultiSelect, decorations = Decorations(divider = true), query, context) }
            .also {
                // On an empty list firstOrNull is null, so nothing changes.
                it.firstOrNull()?.decorations = Decorations(topShadow = true, topOffsetsDp = 16)
            }
    }

    override suspend fun fetchRemote(
        loaded: List<DecoratedItem<*>>,
    ): LoadResult<List<Organization>> {
        // An empty query is sent as null instead of an empty string.
        val query = query.value.takeIf { it.isNotEmpty() }
        return when (val result = api.search(query)) {
            is LoadResult.Success -> {
                // Each LoadResult variant is rebuilt with initial ids removed; e.g. initialIds [5]
                // and payload ids [3, 5, 7] give [3, 7]. Blank messages become null.
                LoadResult.Success(
                    payload = result.payload.filterNot { it.id in initialIds },
                    code = result.code,
                    message = result.message?.takeIf { it.isNotBlank() },
                )
            }

            is LoadResult.Failure -> {
                // Failure and Loading keep their state but filter any cached data the same way.
                LoadResult.Failure(
                    error = result.error,
                    data = result.data?.filterNot { it.id in initialIds },
                    apiErrors = result.apiErrors,
                    code = result.code,
                    message = result.message?.takeIf { it.isNotBlank() },
                )
            }

            is LoadResult.Loading -> {
                LoadResult.Loading(
                    data = result.data?.filterNot { it.id in initialIds },
                )
            }
        }
    }
}
