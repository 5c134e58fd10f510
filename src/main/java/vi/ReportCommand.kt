package vi

import app.bridge.ActionCommand
import dialog.ActionItem

/**
 * Sent over the bridge when a message's action sheet opens: each handler that has actions for the
 * message passes them to [showActions], and the sender's [onActions] shows them in the sheet.
 */
class ReportCommand(
    private val onActions: (List<ActionItem>) -> Unit
) : ActionCommand {

    fun showActions(actions: List<ActionItem>) {
        onActions(actions)
    }
}
