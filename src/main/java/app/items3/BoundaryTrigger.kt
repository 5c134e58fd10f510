package app.items3

/**
 * State observer, triggers [boundReached] once the state is [LockState.UNLOCKED]
 * and [checkThreshold] reports that the threshold has been reached.
 *
 * Whenever both visible positions are smaller than zero,
 * this trigger will stay silent.
 *
 * Additionally the item count must be above or equal 0 to trigger.
 */
internal class BoundaryTrigger(
    private val threshold: Int,
    private val boundReached: () -> Unit,
    private val checkThreshold: (Int, Int, Int, Int) -> Boolean
) : LockStateController() {

    /**
     * The check is made against the target state. When it fires, the callback runs and the
     * transition is refused, so the state stays as it was.
     */
    override fun isTransitionAllowed(newState: LockState): Boolean {

        val shouldTrigger = shouldTrigger(
            newState,
            threshold,
            firstVisible,
            lastVisible,
            itemCount
        )
        if (shouldTrigger) {
            boundReached()
            return false
        } else {
            return true // all other State-Transitions are always allowed.
        }
    }

    override fun onPositionsChanged(first: Int, last: Int, count: Int) {
        // Uses the positions passed in, not the stored ones, together with the current state.
        if(shouldTrigger(state, threshold, first, last, count)) {
            // Locks before the callback, so a later check fails the UNLOCKED test until the state
            // is changed again.
            updateState(LockState.LOCKED, true)
            boundReached()
        }
    }

    /**
     * One valid visible position is enough: first -1 with last 4 passes. checkThreshold runs only
     * when every earlier test passes.
     */
    private fun shouldTrigger(
        state: LockState,
        threshold: Int,
        firstVisible: Int,
        lastVisible: Int,
        itemCount: Int
    ): Boolean =
        state == LockState.UNLOCKED
                //at least one visible position is valid
                && ((firstVisible >= 0 || lastVisible >= 0)
                //and the item count is known
                && itemCount >= 0
                && canUpdate(itemCount)
                )
                && checkThreshold(
            threshold,
            firstVisible,
            lastVisible,
            itemCount
        )
}
