package products

import co.quateto.gap.R

/** Layouts of the product card. */
object ProductLayouts {
    val productHost: Int get() = R.layout.product_host
}

/** View ids of the product card. */
object ViewIds {
    val toolbar: Int get() = R.id.toolbar
    val menuItem: Int get() = R.id.product_menu_delete
    val tabs: Int get() = R.id.tabs
    val pager: Int get() = R.id.pager
    val progress: Int get() = R.id.progress
    val empty: Int get() = R.id.empty
    val fab: Int get() = R.id.fab
}

/** Icons of the product card: the delete menu item and the action button states. */
object ProductIcons {
    val menuIcon: Int get() = R.drawable.ic_product_delete
    val fabActive: Int get() = R.drawable.ic_product_done
    val fabIdle: Int get() = R.drawable.ic_edit
    val fabDeals: Int get() = R.drawable.ic_product_add_deal
}

/** Colours of the product card. */
object ProductColors {
    val menuIconTint: Int get() = R.color.product_menu_tint
}

/** Strings of the product card. */
object ProductStrings {
    val menuItemTitle: Int get() = R.string.product_menu_delete
    val infoTab: Int get() = R.string.product_tab_info
    val dealsTab: Int get() = R.string.product_tab_deals
}
