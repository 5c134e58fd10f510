package deals

/**
 * Messages of the deal actions on the kanban (DealsViewModel).
 */
object DealStringIds {
    /** The deal could not be moved to another stage. */
    val moveFailed = R.string.deal_move_failed

    /** The deal's state could not be changed. */
    val stateChangeFailed = R.string.deal_state_change_failed

    /** Archiving or deleting the deal failed. */
    val actionFailed = R.string.deal_action_failed

    /** The deal could not be pinned or unpinned. */
    val pinFailed = R.string.deal_pin_failed

    /** The deal's notifications could not be switched. */
    val notificationsFailed = R.string.deal_notifications_failed

    /** Leaving the deal failed. */
    val leaveFailed = R.string.deal_leave_failed
}
