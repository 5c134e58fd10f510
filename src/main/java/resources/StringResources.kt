/*
 * Keeps the four deal-state labels as string resource ids, read from R.string when first accessed.
 */
package resources

import co.quateto.gap.R

/**
 * String resources of the deal states.
 */
object StringResources {
    val deal_state_working = R.string.deal_state_working
    val deal_state_successful = R.string.deal_state_successful
    val deal_state_failed = R.string.deal_state_failed
    val deal_state_archived = R.string.deal_state_archived
}
