package app.calls2

import app.thread.ThreadTaskData
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The state is changed in place, with compareAndSet retry loops, by the update functions.
 */
interface CallItem {
    val id: Long
    val stateFlow: MutableStateFlow<ThreadTaskData>
}
