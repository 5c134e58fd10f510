/*
 * Handles report commands from the bridge by offering one bottom-aligned action that shows a
 * "reported" toast. canHandle accepts the same type that handle acts on, and handle ignores every
 * other command.
 */
package app.di

import app.bridge.ActionCommand
import app.bridge.BridgeHandler
import app.ui3.ToastMessage
import co.quateto.gap.R
import dialog.ActionItem
import dialog.Gravity
import app.command.ReportCommand

class ReportActionHandler : BridgeHandler {

	override suspend fun handle(command: ActionCommand) {
		if (command is ReportCommand) {
			command.showActions(
				listOf(
					ActionItem(
						iconRes = R.drawable.ic_spam_gray_24dp,
						titleRes = R.string.message_actions_report,
						gravity = Gravity.BOTTOM,
						action = ToastMessage(R.string.message_reported)
					)
				)
			)
		}
	}

	override fun canHandle(command: ActionCommand) = command is ReportCommand

}
