package app.main2

import app.navigation.DeeplinkNavigator
import app.task2.TaskCreateArgs
import app.task2.TaskCreateViewModel
import app.tasks.screen.TaskViewModel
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

    // Task screen's view model, one per opened task; the screen cancels it when destroyed
    factory { (taskId: Long) -> TaskViewModel(taskId) }

    // Task creation form's view model, one per opened form
    factory { (args: TaskCreateArgs) -> TaskCreateViewModel(args) }

    // Opens the task screens that task deeplinks ask for
    single<DeeplinkNavigator>(named("tasks")) { TasksDeeplinkHandler() }
}
