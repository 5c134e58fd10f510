package res

import co.quateto.gap.R

/**
 * String resources of the client lists.
 */
object StringIds {
    val CLIENT_LIST_ACTIVE_TITLE = R.string.client_list_active_title
    val CLIENT_LIST_ARCHIVED_TITLE = R.string.client_list_archived_title
}
