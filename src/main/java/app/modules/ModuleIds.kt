/*
 * Groups resource ids by kind in separate objects: the page's layout, its list, empty and loading
 * views, and the detach strings and icon.
 */
package app.modules

import co.quateto.gap.R

/** Resources of the organization's contacts page. */
object LayoutIds {
    val screen: Int = R.layout.screen_organization_clients
}

object ViewIds {
    val list: Int = R.id.list
    val empty: Int = R.id.empty
    val loading: Int = R.id.loading
}

object StringIds {
    val detachClientTitle: Int = R.string.detach_client_title
    val detachClient: Int = R.string.detach_client
}

object ButtonIds {
    val detachIcon: Int = R.drawable.ic_detach
}
