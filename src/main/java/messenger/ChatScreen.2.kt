package messenger

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.quateto.core.model.Chat
import co.quateto.core.model.SubTypeChat
import co.quateto.messenger.view.MessageInputView
import app.ui.binding.CoroutineViewBinder
import app.navigation.BaseScreen
import app.navigation.Router
import app.navigation.TaggedCoroutineHost
import app.keys.Key
import app.di.InjectionScope
import app.di.ParamsHolder
import app.items3.DecoratedItem
import app.mention.MentionItem
import app.mention.StageHashtagItem
import app.parcel.LongFlagParcel
import chat.component.ChatRestriction
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belbero.model.note.Note
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NoteTextBinder(
	private val textView: TextView,
	private val container: CoroutineViewBinder<View>,
) {
	suspend fun bind(note: Note?) {
		// Newlines are removed without a space, so "a\nb" shows as "ab"; a null note hides the
		// container.
		textView.text = note?.content?.replace("\n", "")
		container.view.visibility = if (note != null) View.VISIBLE else View.GONE
	}
}
class RestrictionBannerBinder(
	private val container: CoroutineViewBinder<View>,
	private val background: View,
	private val restrictionAction: TextView,
	private val descriptionView: TextView
) {
	suspend fun bind(restriction: ChatRestriction?) {
		val context = container.view.context
		container.view.apply {
			visibility = if (restriction != null) View.VISIBLE else View.GONE
			// A null restriction gives color 0, which is fully transparent.
			setBackgroundColor(restriction?.getColor(context) ?: 0)
		}

		background.background = restriction?.getIcon(context)
		// The action is shown only for a blocking restriction; null counts as not blocking.
		restrictionAction.visibility = if (restriction?.isBlocking == true) View.VISIBLE else View.GONE
		restrictionAction.text = restriction?.getDescription(context)
		descriptionView.text = restriction?.getTitle(context)
	}
}
class WritePermissionFlow(
	private val source: Flow<Chat>
) : Flow<Boolean> {
	override suspend fun collect(writePermissionMapper: FlowCollector<Boolean>) {
		source.collect(object : FlowCollector<Chat> {
			override suspend fun emit(chat: Chat) {
				// Thread chats are always writable whatever their permissions say; for other chats
				// missing permissions count as no write access.
				if (chat.chatSubtype == SubTypeChat.THREAD) {
					writePermissionMapper.emit(true)
				} else {
					val side = chat.permissions?.write
					writePermissionMapper.emit(side ?: false)
				}
			}
		})
	}
}

class SendEnabledSuspend() {
	suspend fun isSendEnabled(
		writePermission: Boolean,
		chat: Chat,
		list: List<DecoratedItem<*>>
	): Boolean {
		// Sending is allowed only for a writable, non-channel, non-thread chat while the
		// suggestion list is empty, so an open suggestion list disables sending.
		return writePermission && !chat.channel && chat.chatSubtype != SubTypeChat.THREAD && list.isEmpty()
	}
}
class SendButtonStateSuspend {
	suspend fun isSendButtonEnabled(writePermission: Boolean, chat: Chat, list: List<DecoratedItem<*>>): Boolean {
		return writePermission && !chat.channel && chat.chatSubtype != SubTypeChat.THREAD && list.isEmpty()
	}
}
class NonEmptyListFlow(
	private val otherFlow: Flow<List<DecoratedItem<*>>>
) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		otherFlow.collect(object : FlowCollector<List<DecoratedItem<*>>> {
			override suspend fun emit(list: List<DecoratedItem<*>>) {
				// Emits true while there is at least one suggestion, false for an empty list.
				collector.emit(!list.isEmpty())
			}
		})
	}
}
/** Binding for the suggestion list shown above the message input */
class MessageListBinder internal constructor(private val view: View, private val screen: ChatScreen) {
	/**
	 * Sets up the given [RecyclerView] binder; a clicked suggestion is
	 * inserted into the message input.
	 */
	operator fun invoke(binder: CoroutineViewBinder<RecyclerView>) {
		val input = view.findViewById<MessageInputView>(R.id.messageInputView).messageInput
		val recyclerView = binder.view
		val linearLayoutManager = LinearLayoutManager(recyclerView.getContext())
		// With no item animator, replacing the list shows the new items at once.
		recyclerView.setItemAnimator(null)
		recyclerView.setLayoutManager(linearLayoutManager)
		recyclerView.addItemDecoration(DecoratedItem.createItemDecoration())
		DecoratedItem.setDividerColor(ContextCompat.getColor(recyclerView.getContext(), R.color.divider))
		val itemAdapter = FastItemAdapter<DecoratedItem<*>>()
		itemAdapter.onClickListener = object : Function4<View?, IAdapter<DecoratedItem<*>>, DecoratedItem<*>, Int, Boolean> {
			override operator fun invoke(
				view: View?,
				adapter: IAdapter<DecoratedItem<*>>,
				item: DecoratedItem<*>,
				i: Int
			): Boolean {
				if (item is MentionItem) {
					val editable = input.text
					val nickname = item.nickname
					// A blank nickname skips the insertion, but insertText(null) below still runs.
					if (editable != null && !nickname.isBlank()) {
						item.mention.insertMention(editable, nickname)
					}
					// Runs even when the input has no text, so the presenter is notified on every
					// mention click.
					ChatScreen.getPresenterFromScreen(screen).insertText(null)
				}
				if (item is StageHashtagItem) {
					val editable = input.text
					if (editable != null) {
						item.hashtag.insertHashtag(editable, item.stage.tagName)
					}
					ChatScreen.getPresenterFromScreen(screen).insertText(null)
				}
				// Returning true marks every click as handled, including items that are neither
				// mentions nor hashtags.
				return true
			}
		}
		recyclerView.setAdapter(itemAdapter)
		val messageListUpdater = MessageListUpdater(itemAdapter)
		binder.collectFlow(ChatScreen.getPresenterFromScreen(screen).messages()) { messages: List<DecoratedItem<*>> ->
			messageListUpdater.update(messages)
		}
	}
	class MessageListUpdater internal constructor(private val itemAdapter: FastItemAdapter<DecoratedItem<*>>) {
		suspend fun update(messages: List<DecoratedItem<*>>) {
			// Replaces the whole adapter content with the latest list.
			itemAdapter.set(messages)
		}
	}
}
/**
 * Updates the visibility of the given [FloatingActionButton]
 * when the [Flow] of [Boolean]s changes.
 */
class FabVisibilityUpdater(
	private val fab: CoroutineViewBinder<FloatingActionButton>
) {
	suspend fun updateVisibility(shouldShow: Boolean) {
		if (shouldShow) {
			fab.view.show()
		} else {
			fab.view.hide()
		}
	}
}
/**
 * Handles clicks on the FAB.
 */
class FabClickListener(private val screen: ChatScreen) : View.OnClickListener {
	override fun onClick(view: View) {
		ChatScreen.getPresenterFromScreen(screen).composer.send()
	}
}
class ChatTimestampSaver(private val screen: ChatScreen) {
	suspend fun save() {
		val chatId = ChatScreen.getChatId(screen)
		val hasNoRestrictions =
			ChatScreen.getPresenterFromScreen(screen).hasNoRestrictions()
		// Passes the chat id together with whether the chat has no restrictions.
		screen.navigate(LongFlagParcel(chatId, hasNoRestrictions))
	}
}
class ChatViewModelResolver(
	private val scope: InjectionScope?,
	private val qualifier: Key,
	private val parameters: Function0<ParamsHolder?>,
	private val screen: BaseScreen
) : Function0<ChatViewModel> {
	override fun invoke(): ChatViewModel {
		// Falls back to the root scope when there is no scope or it yields nothing
		val viewModel = (if (scope != null) {
			scope[ChatViewModel::class, qualifier, parameters]
		} else {
			null
		}) ?: screen.viewCache.registry.root[ChatViewModel::class, qualifier, parameters]
		// Each call registers another callback, so resolving twice cancels the same view model's
		// coroutines twice on attach.
		screen.addCallback(ControllerAttachCallback(viewModel))
		return viewModel
	}
	class ControllerAttachCallback(
		private val host: TaggedCoroutineHost
	) : Router.Listener() {
		override fun onControllerAttached(controller: Router) {
			// Any controller attach on the router cancels all of the view model's coroutines.
			host.cancelAll()
		}
	}
}
