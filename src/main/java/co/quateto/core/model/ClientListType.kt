/*
 * List variants, active and archived, each mapped to its title string resource.
 */
package co.quateto.core.model

import androidx.annotation.StringRes
import res.StringIds

enum class ClientListType(@StringRes val titleRes: Int) {
    ACTIVE(StringIds.CLIENT_LIST_ACTIVE_TITLE),
    ARCHIVED(StringIds.CLIENT_LIST_ARCHIVED_TITLE),
}
