/*
 * Supplies one client's task screen. As soon as the model is built, the client record starts
 * loading in the host's scope, and a paged task stream is opened for the same id with the host's
 * job passed in.
 */
package app.client.viewmodel

import app.navigation.TaggedCoroutineHost
import app.tasks.TaskRepository
import app.tasks.TasksPaging
import client.repository.ClientRepository
import com.belbero.model.contact.Client
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class ClientTaskViewModel(private val clientId: Long) : TaggedCoroutineHost() {
    private val taskRepository: TaskRepository by inject()
    private val clientRepository: ClientRepository by inject()

    val client: Deferred<Client?> = scope.async {
        clientRepository.getById(clientId).data
    }
    val taskHandle: TasksPaging = taskRepository.observeByChatId(clientId, this.job)

    fun switchState(taskId: Long, newState: Boolean) {
        // The toggle is launched without waiting, and nothing is returned to the caller.
        scope.launch {
            taskRepository.switchTaskState(taskId, newState)
        }
    }
}
