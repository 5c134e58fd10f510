package assigned

import co.quateto.gap.R as AppR

/**
 * The resources SelectAssignedScreen looks up by short names (R.layout.c, R.id.p, R.string.q ...).
 * Those names are taken in the app's R by other screens, so they point here at the picker's own.
 */
object SelectAssignedRes {
    object layout {
        val c = AppR.layout.select_assigned
    }

    object id {
        val p = AppR.id.toolbar
        val h = AppR.id.list
        val i = AppR.id.card
        val c = AppR.id.chips
        val j = AppR.id.search
        val d = AppR.id.fab
        val g = AppR.id.progress
        val e = AppR.id.empty
    }

    object string {
        val q = AppR.string.select_assigned_title
        val k = AppR.string.select_assigned_search_hint
        val m = AppR.string.select_assigned_empty_title
        val l = AppR.string.select_assigned_empty_message
        val p = AppR.string.select_assigned_error_title
        val o = AppR.string.select_assigned_error_message
        val n = AppR.string.select_assigned_error_retry
    }

    object drawable {
        val c = AppR.drawable.ic_assigned_empty
        val e = AppR.drawable.ic_assigned_error
    }
}
