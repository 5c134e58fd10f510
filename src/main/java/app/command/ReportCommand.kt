package app.command

import app.bridge.ActionCommand
import app.event.ItemExtras
import com.belbero.model.message.MessageKind
import dialog.ActionItem
import dialog.BinderHolder

/**
 * Sent over the bridge when a message's action sheet opens: each handler that has actions for the
 * message (of [kind], with its event [item] if it has one) passes them to [showActions], and the
 * sender's [onActions] shows them in the sheet.
 */
class ReportCommand(
    val item: ItemExtras?,
    val kind: MessageKind,
    private val onActions: (List<ActionItem>) -> Unit,
    private val onBinders: (List<BinderHolder>) -> Unit = {}
) : ActionCommand {

    fun showActions(actions: List<ActionItem>) {
        onActions(actions)
    }

    /** Passes rows that bind their own views (e.g. a message's outside links) to the sheet's [onBinders]. */
    fun submit(binders: List<BinderHolder>) {
        onBinders(binders)
    }
}
