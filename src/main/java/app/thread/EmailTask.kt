package app.thread

import com.belbero.model.email.Email
import kotlinx.coroutines.flow.MutableStateFlow
import app.calls2.CallItem as ThreadTask

class EmailTask(val email: Email) : ThreadTask {

    override val id: Long
        get() = email.messageId

    /**
     * The email's thread id, -1 when it has none (the same as [stateFlow]'s initial threadId).
     */
    val threadId: Long
        get() = email.threadId ?: -1L

    override val stateFlow: MutableStateFlow<ThreadTaskData>
        get() = threadData

    /**
     * -1 stands for an email without a thread, the same as the ThreadTaskData default.
     */
    private val threadData: MutableStateFlow<ThreadTaskData> =
        MutableStateFlow(ThreadTaskData(threadId = email.threadId ?: -1L))
}
