package select.organizations

import co.quateto.gap.R
import ui.select.LayoutIds

/**
 * Layout and strings of the organization picker.
 */
object SelectOrganizationsRes {
    val layoutRes = LayoutIds.selectItems
    val titleRes = R.string.organizations
    val emptyTextRes = R.string.empty_organizations_title
    val searchHintRes = R.string.search_hint
}
