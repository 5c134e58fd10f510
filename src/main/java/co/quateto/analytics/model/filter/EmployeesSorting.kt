/*
 * Lists the sort orders for employee results, each with a full and a short title resource, a
 * string identifier and a backwards flag. The companion picks a six-entry subset depending on
 * telephony availability. EmployeesResultsParameters takes the first entry of that subset as its
 * default.
 */
package co.quateto.analytics.model.filter

import resources.R

/**
 * The identifier is a plain lowercase string distinct for each constant, usable as a stable key
 * for the chosen order.
 */
enum class EmployeesSorting(
    val titleRes: Int,
    val shortTitleRes: Int,
    val identifier: String,
    val isBackwards: Boolean
) {

    INCOMING_ANSWERED(
        R.string.sorting_incoming_answered,
        R.string.sorting_incoming_answered_short,
        "incoming_answered",
        false
    ),
    /**
     * One of only two constants, with FAILED_DEALS, whose isBackwards is true.
     */
    INCOMING_MISSED(
        R.string.sorting_incoming_missed,
        R.string.sorting_incoming_missed_short,
        "incoming_missed",
        true
    ),
    OUTGOING(
        R.string.sorting_outgoing,
        R.string.sorting_outgoing_short,
        "outgoing",
        false
    ),
    CALLS_DURATION(
        R.string.sorting_calls_duration,
        R.string.sorting_calls_duration_short,
        "calls_duration",
        false
    ),
    SUCCESSFUL_DEALS(
        R.string.sorting_successful_deals,
        R.string.sorting_successful_deals_short,
        "successful_deals",
        false
    ),
    FAILED_DEALS(
        R.string.sorting_failed_deals,
        R.string.sorting_failed_deals_short,
        "failed_deals",
        true
    ),
    DONE_TASKS(
        R.string.sorting_done_tasks,
        R.string.sorting_done_tasks_short,
        "done_tasks",
        false
    ),
    DEAL_MESSAGES(
        R.string.sorting_deal_messages,
        R.string.sorting_deal_messages_short,
        "deal_messages",
        false
    ),
    CREATED_TASKS(
        R.string.sorting_created_tasks,
        R.string.sorting_created_tasks_short,
        "created_tasks",
        false
    ),
    CREATED_CLIENTS(
        R.string.sorting_created_clients,
        R.string.sorting_created_clients_short,
        "created_clients",
        false
    );

    companion object {
        /**
         * With true it returns the deal, task, client and message sortings, led by
         * SUCCESSFUL_DEALS. With false it returns the four call sortings, followed by the two deal
         * sortings, led by INCOMING_ANSWERED. Only SUCCESSFUL_DEALS and FAILED_DEALS appear in
         * both arrays. Each call builds a new array, so callers may keep or change it.
         */
        public fun values(telephonyAvailable: Boolean): Array<EmployeesSorting> = if (telephonyAvailable) {
            arrayOf(
                SUCCESSFUL_DEALS,
                FAILED_DEALS,
                CREATED_TASKS,
                DONE_TASKS,
                CREATED_CLIENTS,
                DEAL_MESSAGES
            )
        } else {
            arrayOf(
                INCOMING_ANSWERED,
                INCOMING_MISSED,
                OUTGOING,
                CALLS_DURATION,
                SUCCESSFUL_DEALS,
                FAILED_DEALS
            )
        }
    }
}
