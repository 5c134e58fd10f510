package app.main2

import app.tasks2.TasksViewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * Koin module of the tasks tab, loaded beside [appModule].
 */
val tasksModule = module {
    // Tasks tab view model — one per chat scope (ChatTasksFragment opens it with the chat id),
    // cancelled when that scope closes
    scope(named(TasksViewModel::class.java.name)) {
        scoped { (clientId: Long) -> TasksViewModel(clientId) } onClose { it?.cancelAll() }
    }
}
