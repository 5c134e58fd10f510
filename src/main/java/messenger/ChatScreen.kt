package messenger

import activity.findActivity
import co.quateto.core.misc.ChatActions
import co.quateto.core.model.Chat
import co.quateto.core.model.DealState
import co.quateto.core.model.crm.Stage
import co.quateto.messenger.view.MessageInputView
import app.ui.binding.CoroutineViewBinder
import profile.ProfileScreen
import upload.UploadDialog

@Suppress("LargeScope")
class ChatScreen : BaseScreen(), ChatContract.View {

	private inner class MessageInputToggler(private val binder: CoroutineViewBinder<MessageInputView>) {
		suspend operator fun invoke(progress: Boolean) {
			binder.view.apply {
				// During progress the input is dimmed to 30% opacity and disabled until progress
				// ends.
				alpha = if (progress) 0.3F else 1F
				isEnabled = !progress
			}
		}
	}

	private inner class ChatInputContextLoader(private val binder: CoroutineViewBinder<MessageInputView>) {
		suspend fun load() {
			val context = binder.view.context
			// Without a hosting activity the upload dialog can't be shown, so loading silently
			// does nothing.
			val activity = context.findActivity() ?: return
			UploadDialog
				.selectWithSource(activity)
				.let(presenter::attachUris)
		}
	}

	private inner class ChatActionsConfigurer(private val chat: Chat) : (ChatActions) -> Unit {
		override operator fun invoke(actionsControl: ChatActions) {
			actionsControl.apply {
				openProfile { userId ->
					openScreen(ProfileScreen(userId), navigator)
				}
				hideChat {
					presenter.hideChat().action()
				}
				openChatSettings {
					openChatDetailsScreen()
				}
				addMembers {
					presenter.memberEvents().collectEvents()
				}
				// Only the chosen stage is passed on; the first argument is ignored.
				switchStage { _, stage ->
					presenter.changeStage(stage).action()
				}

				switchDealState { state: DealState ->
					presenter.changeDealState(state).action()
				}
				switchMute {
					// Mute and pin toggles act on the chat captured when this configurer was
					// built.
					presenter.toggleMute(chat).action()
				}
				switchPin {
					presenter.togglePin(chat).action()
				}
				archive {
					presenter.archiveChat().action()
				}
				delete {
					presenter.deleteChat().action()
				}
				leaveChat {
					presenter.leaveChat().action()
				}
			}
		}
	}
}
