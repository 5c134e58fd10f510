/*
 * Screen for choosing one organization: the ids passed in travel through the arguments bundle,
 * feed the data source that excludes them, and the chosen list is handed to UserSelectionRequest.
 */
package select.organizations

import android.os.Bundle
import androidx.core.os.bundleOf
import app.selection.UserSelectionRequest
import app.results.saveOrganizations
import com.belbero.model.contact.Organization
import ui.select.SelectItemsBase

class SelectOrganizationsFragment(
    private val initialIds: List<Long>,
) : SelectItemsBase<Organization>(
    bundleOf(ARG_INITIAL_IDS to initialIds.toLongArray())
) {

    /**
     * Built during construction with the base class's job, so it shares that job.
     */
    private val dataSource = SelectOrganizationsDataSource(initialIds, job)
    val layoutRes = SelectOrganizationsRes.layoutRes
    override val titleRes = SelectOrganizationsRes.titleRes
    override fun getEmptyMessageRes() = SelectOrganizationsRes.emptyTextRes
    override fun getSearchHintRes() = SelectOrganizationsRes.searchHintRes
    val isSearchVisible = false
    val isFilterVisible = false
    override val isToolbarHidden = false
    override val isMultiSelect = false
    override val model: SelectOrganizationsDataSource = dataSource
    override fun onItemsSelected(list: List<Organization>): Boolean {
        // The Boolean result is whatever saveOrganizations returns.
        return UserSelectionRequest.saveOrganizations(list)
    }

    companion object {

        private const val ARG_INITIAL_IDS = "ARG_INITIAL_IDS"
    }

    /**
     * Restores the ids from the arguments bundle; a missing array gives an empty list, so nothing
     * is excluded.
     */
    constructor(bundle: Bundle) : this(
        bundle.getLongArray(ARG_INITIAL_IDS)?.toList() ?: emptyList()
    )
}
