package app.main2

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.TaskDraft
import app.parcel.TimestampHolder
import app.task2.TaskCreateArgs
import app.task2.TaskCreateScreen
import app.tasks.screen.TaskScreen
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

/**
 * Opens the task screens that the tasks list, notifications and `task/...` links ask for: a
 * [TimestampHolder] carries the id of the task to open; a [TaskDraft] opens the creation form with
 * its chat (primaryId), client (secondaryId), due time in millis (tertiaryId) and text.
 */
class TasksDeeplinkHandler : DeeplinkNavigator {
    override fun navigateTo(router: Router, deeplink: Deeplink) {
        when (deeplink) {
            is TimestampHolder -> router.navigate(TaskScreen(deeplink.timestamp))
            is TaskDraft -> router.navigate(
                TaskCreateScreen(
                    TaskCreateArgs(deeplink.primaryId, deeplink.secondaryId, deeplink.tertiaryId, deeplink.content, deeplink.title)
                )
            )
        }
    }

    /**
     * Lists the same types navigateTo handles; keep both in step.
     */
    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(
        TimestampHolder::class,
        TaskDraft::class,
    )
}
