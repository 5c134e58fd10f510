/*
 * Tracks a lock state together with the last reported visible range and item count.
 * updatePositions stores a new range and calls onPositionsChanged only when something differs.
 * updateState applies a transition if it is forced or if isTransitionAllowed agrees, then tells
 * onStateChanged. Locking records the item count, which canUpdate compares against minInterval.
 */
package app.items3

abstract class LockStateController {

    protected open var state: LockState = LockState.LOCKED
    protected var lastVisible = -1
    protected var firstVisible = -1
    /**
     * Stays -1 until updatePositions first runs, so a lock taken before then records -1.
     */
    protected var itemCount = -1
    protected var lastChangePosition: Int = -1
    protected var minInterval = -1

    open fun onPositionsChanged(firstVisible: Int, lastVisible: Int, itemCount: Int) {
        //no-op
    }

    var onStateChanged: (LockState) -> Unit = NoOpStateListener
    val isDisabled: Boolean
        get() = state == LockState.DISABLED

    /**
     * Locked at item count 40 with minInterval 20, position 59 gives false and 60 gives true; with
     * minInterval -1 every position passes.
     */
    protected fun canUpdate(itemPosition: Int): Boolean {
        return minInterval == -1 || (itemPosition - lastChangePosition) >= minInterval
    }

    open fun updatePositions(firstVisible: Int, lastVisible: Int, itemCount: Int) {
        if (this.firstVisible == firstVisible && this.lastVisible == lastVisible && this.itemCount == itemCount) {
            return
        }
        this.lastVisible = lastVisible
        this.firstVisible = firstVisible
        this.itemCount = itemCount
        onPositionsChanged(firstVisible, lastVisible, itemCount)
    }

    /**
     * A minInterval of 0 or less keeps the stored one, and moving to UNLOCKED clears it. The
     * listener fires even when the state does not change.
     */
    open fun updateState(newState: LockState, force: Boolean = false, minInterval: Int = -1) {
        if (minInterval > 0) {
            this.minInterval = minInterval
        }
        if (force || isTransitionAllowed(newState)) {
            state = newState
            lastChangePosition = if (newState == LockState.LOCKED) {
                itemCount
            } else {
                -1
            }
            this.minInterval = if (newState == LockState.UNLOCKED) {
                -1
            } else {
                this.minInterval
            }
            onStateChanged(newState)
        }
    }

    protected open fun isTransitionAllowed(newState: LockState): Boolean {
        return true
    }


    object NoOpStateListener : (LockState) -> Unit {
        override fun invoke(state: LockState) {
            //No-op
        }

    }

}
