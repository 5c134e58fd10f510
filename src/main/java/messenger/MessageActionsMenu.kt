package messenger

import app.message.actions.MessageActions
import app.navigation.RequestResult
import app.tasks.MessageActionsRequest
import dialog.ScopedDialog

/** The sheet of these message actions, which [setActions] adds the extra rows to. */
internal val MessageActions.menu: ScopedDialog get() = sheet

/** Adds a row for each of [actions]; tapping one hands its result to [onAction]. */
internal fun ScopedDialog.setActions(
    actions: List<MessageActionsRequest.Action>,
    onAction: (RequestResult) -> Unit
) {
    actions.forEach { action ->
        addActionWithIcon(action.icon, action.title) { onAction(action.result) }
    }
}
