package app.main2

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.TimestampHolder
import app.tasks.screen.TaskScreen
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

/**
 * Opens the task screens that the tasks list, notifications and `task/...` links ask for: a
 * [TimestampHolder] carries the id of the task to open.
 */
class TasksDeeplinkHandler : DeeplinkNavigator {
    override fun navigateTo(router: Router, deeplink: Deeplink) {
        when (deeplink) {
            is TimestampHolder -> router.navigate(TaskScreen(deeplink.timestamp))
        }
    }

    /**
     * Lists the same types navigateTo handles; keep both in step.
     */
    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(
        TimestampHolder::class,
    )
}
