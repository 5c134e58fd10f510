/*
 * Client picker screen. The primary constructor stores its two options in the arguments bundle
 * passed to SelectItemsBase, and the Bundle constructor reads them back under the same keys, so
 * the fragment can be rebuilt from its arguments. It builds a SelectClientsDataSource with those
 * options, tied to the base class's job, and passes chosen clients to
 * UserSelectionRequest.saveClients.
 */
package select.clients

import android.os.Bundle
import androidx.core.os.bundleOf
import app.results.saveClients
import app.selection.UserSelectionRequest
import co.quateto.gap.R
import com.belbero.model.contact.Client
import ui.select.SelectItemsBase

class SelectClientsFragment(
    private val withoutOrganization: Boolean,
    private val initialIds: List<Long>,
) : SelectItemsBase<Client>(
    bundleOf(
        ARG_WITHOUT_ORGANIZATION to withoutOrganization,
        ARG_INITIAL_IDS to initialIds.toLongArray(),
    )
) {

    /**
     * A missing boolean reads as false and a missing id array as an empty list.
     */
    constructor(bundle: Bundle) : this(
        withoutOrganization = bundle.getBoolean(ARG_WITHOUT_ORGANIZATION),
        initialIds = bundle.getLongArray(ARG_INITIAL_IDS)?.toList().orEmpty(),
    )

    /**
     * Created during construction, so the data source shares the job that SelectItemsBase already
     * set up.
     */
    private val dataSource = SelectClientsDataSource(
        withoutOrganization = withoutOrganization,
        initialIds = initialIds,
        parentJob = job,
    )

    /**
     * Selected clients are saved under the clients result tag.
     */
    override fun onItemsSelected(list: List<Client>): Boolean =
        UserSelectionRequest.saveClients(list)

    override val model: SelectClientsDataSource = dataSource

    override val isMultiSelect: Boolean = false

    override val isToolbarHidden: Boolean = false

    override val titleRes: Int
        get() = R.string.clients

    override fun getEmptyMessageRes(): Int = R.string.empty_list_directory

    override fun getSearchHintRes(): Int = R.string.search_hint

    val emptyIconRes: Int
        get() = R.drawable.ic_contact_book

    companion object {
        /**
         * Both keys must stay the same in the bundleOf call and in the Bundle constructor, or
         * restored options fall back to their defaults.
         */
        private const val ARG_WITHOUT_ORGANIZATION = "ARG_WITHOUT_ORGANIZATION"
        private const val ARG_INITIAL_IDS = "ARG_INITIAL_IDS"
    }
}
