/*
 * Screen for picking users or groups, built on SelectItemsBase. Its selection parameters come in
 * directly or from the saved bundle, and they set multi-select, toolbar visibility, title and the
 * data source. Picked items show as chips, and onItemsSelected passes the list to
 * UserSelectionRequest.saveUsers and returns its result.
 */
package selectusers

import android.os.Bundle
import androidx.core.os.bundleOf
import app.ui4.addChip
import app.selection.UserSelectionRequest
import app.results.saveUsers
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.belbero.model.user.select.AmountMode
import com.belbero.model.user.select.SelectableUser
import com.belbero.model.user.select.SelectionParameters
import co.quateto.gap.R
import ui.select.SelectItemsBase

class SelectUsersFragment(
    private val parameters: SelectionParameters,
) : SelectItemsBase<SelectableUser>(bundleOf("ARG_PARAMETERS" to parameters)) {

    /**
     * Recreation path: reads the parameters stored under the same key that the primary constructor
     * writes, and a bundle without them throws IllegalArgumentException.
     */
    constructor(bundle: Bundle) : this(
        bundle.getParcelable<SelectionParameters>("ARG_PARAMETERS") ?: throw IllegalArgumentException()
    )

    /**
     * Any amount mode other than SINGLE allows several selections.
     */
    override val isMultiSelect = parameters.amountMode != AmountMode.SINGLE
    override val isToolbarHidden = parameters is SelectionParameters.CreateChat

    override val titleRes = parameters.title

    override val model = SelectUsersDataSource(parameters, job)

    override fun createChip(model: SelectableUser, parent: ChipGroup): Chip {
        // Users show their display name and groups their tag name, and only users get a chip
        // image.
        val name = when (model) {
            is SelectableUser.User -> model.user.displayName
            is SelectableUser.Group -> model.tag.name
        }
        return addChip(
            parent = parent,
            tag = model,
            text = name,
            image = (model as? SelectableUser.User)?.user?.glideImage(),
        )
    }

    override fun onItemsSelected(list: List<SelectableUser>): Boolean {
        return UserSelectionRequest.saveUsers(list)
    }

    override fun getSearchHintRes() = R.string.select_users_search_hint
    override fun getEmptyMessageRes() = R.string.select_users_empty

    companion object
}
