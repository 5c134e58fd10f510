package app.deals

/**
 * Texts of the funnel list (DealsFunnelsViewModel): group headers and the favorite toasts.
 */
object DealsStringIds {
    /** Header above the favorite funnels. */
    val favoriteFunnelsHeader = R.string.funnels_favorite_header

    /** Header above the other funnels. */
    val otherFunnelsHeader = R.string.funnels_other_header

    /** The header's button that admins use to add a funnel. */
    val adminHeaderAction = R.string.funnels_header_create

    val funnelAddedToFavorites = R.string.funnel_added_to_favorites
    val funnelRemovedFromFavorites = R.string.funnel_removed_from_favorites
    val funnelAddToFavoritesFailed = R.string.funnel_add_to_favorites_failed
    val funnelRemoveFromFavoritesFailed = R.string.funnel_remove_from_favorites_failed
}

/**
 * Layouts of the deal filter screen.
 */
object Layouts {
    val dealsFilter = R.layout.screen_deals_filter
}

/**
 * Views of the deal filter screen.
 */
object ViewIds {
    val toolbar = R.id.toolbar
    val list = R.id.list
}

/**
 * Texts of the deal filter screen.
 */
object Strings {
    /** The button that resets every filter. */
    val clearFilters = R.string.filter_clear
}

/**
 * Titles of the participant filter choices (SelectionFilter).
 */
object DealStrings {
    /** Any participant. */
    val FILTER_ANY = R.string.filter_participants_any

    /** Only the chosen participants. */
    val FILTER_SELECTED = R.string.filter_participants_selected
}

/**
 * Dimensions of the deal filter spinners.
 */
object EventModule {
    /** End padding of the selected participant row. */
    val itemPadding = R.dimen.deals_filter_item_padding
}
