package app.tasks

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.event.ItemExtras
import app.navigation.RequestResult
import com.belbero.model.message.MessageKind

/**
 * The sheet rows that a message of [kind] with the event [payload] offers beside the common ones
 * (what a call or an e-mail message adds); [app.loading.loadActions] fills [actions] from every
 * [Source] the modules register.
 */
class MessageActionsRequest(val kind: MessageKind, val payload: ItemExtras?) {

    val actions = mutableListOf<Action>()

    /** One row: its icon and title, and the result that tapping it dispatches. */
    class Action(@DrawableRes val icon: Int, @StringRes val title: Int, val result: RequestResult)

    /** A module's rows for the messages it knows (a Koin definition). */
    fun interface Source {
        fun addActions(request: MessageActionsRequest)
    }
}
