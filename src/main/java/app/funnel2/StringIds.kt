/*
 * Gives the funnel screens' text resources stable names in one object. Every value is a plain Int
 * resource id from the app's R class, and it becomes text only when code resolves it through a
 * Context or Resources.
 */
package app.funnel2

import co.quateto.gap.R

/**
 * Strings of the funnel settings and stage list screens.
 */
object StringIds {
    val NO_STAGES = R.string.funnel_no_stages
    val STAGES = R.string.funnel_stages
    val STAGE_ORDER_ERROR = R.string.funnel_stage_order_error
    val loading = R.string.funnel_loading
    val no_access = R.string.funnel_no_access
    val load_error = R.string.funnel_load_error
    val funnel_items_title = R.string.funnel_items_title
    val funnel_items_members = R.string.funnel_items_members
    val funnel_stages_title = R.string.funnel_stages_title
    val funnel_fields_title = R.string.funnel_fields_title
    val delete_error = R.string.funnel_delete_error
}
