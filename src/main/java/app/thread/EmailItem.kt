package app.thread

import com.belbero.model.email.Email
import kotlinx.coroutines.flow.MutableStateFlow
import app.calls2.CallItem as ThreadTask

class EmailItem(val email: Email) : ThreadTask {

    override val id: Long
        get() = email.messageId

    override val stateFlow: MutableStateFlow<ThreadTaskData>
        get() = threadData

    /**
     * -1 stands for an email without a thread, the same as the ThreadTaskData default.
     */
    private val threadData: MutableStateFlow<ThreadTaskData> =
        MutableStateFlow(ThreadTaskData(threadId = email.threadId ?: -1L))
}
