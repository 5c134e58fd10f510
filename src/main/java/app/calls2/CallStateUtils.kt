package app.calls2

/**
 * Gives the thread id from the current state, not CallItem.id.
 */
internal fun getCallId(callItem: CallItem): Long {
    return callItem.stateFlow.value.threadId
}
