/*
 * Handles taps on chat notification actions by dismissing the notification, marking the chat read,
 * or sending an inline reply. onReceive calls goAsync, runs the handler matching the intent action
 * in a coroutine on the main dispatcher, and then finishes the pending result. The handlers chain
 * on success: a sent reply calls read, and a successful read calls dismiss. The repositories,
 * notifier and settings come from Koin injection.
 */
package co.quateto.core.misc.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import app.di2.tokenId
import app.chat2.ChatRepository
import app.chat2.MessageRepository
import app.config.AppSettings
import app.notifications.NotificationProvider
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import com.belbero.networking.LoadResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.UUID

class NotificationBroadcastReceiver : BroadcastReceiver(), KoinComponent {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for this receiver's other
     * launches.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val chatNotifier: NotificationProvider by inject()
    private val messageStore: MessageRepository by inject()
    private val messageReader: ChatRepository by inject()

    private val settings: AppSettings by inject()

    private fun dismiss(intent: Intent) {
        // The EXTRA_TYPE extra chooses which kind of notification to delete, and any other value
        // or a missing extra deletes nothing.
        val type = intent.getStringExtra("org.koin.android.EXTRA_TYPE")
        if (type == "chats") {
            val chatId = intent.getLongExtra("org.koin.android.EXTRA_ID", -2)
            chatNotifier.deleteChatNotification(chatId)
        } else if (type == "inbox") {
            val itemId = intent.getLongExtra("org.koin.android.EXTRA_ID", -2)
            chatNotifier.deleteInboxNotification(itemId)
        }
    }

    private suspend fun read(intent: Intent) {
        val chatId = intent.getLongExtra("org.koin.android.EXTRA_ID", -1)
        // The notification is dismissed only when markAsRead returns Success, and any other result
        // leaves it shown.
        val result = messageReader.markAsRead(chatId)
        if (result is LoadResult.Success<*>) dismiss(intent)
    }

    private suspend fun reply(intent: Intent) {
        val chatId = intent.getLongExtra("org.koin.android.EXTRA_ID", -1)
        // Without a RemoteInput results bundle there is no typed reply, so the method returns
        // without sending.
        val remoteInput = RemoteInput.getResultsFromIntent(intent) ?: return
        val replyText = remoteInput.getString("KEY_TEXT_REPLY")
        val messageKind = intent.getIntExtra("org.koin.android.EXTRA_KIND", MessageKind.USER.value)
        // Blank or missing text sends nothing.
        if (replyText.isNullOrBlank()) return
        val now = DateTime.now()
        val message = Message(
            id = -1,
            uuid = UUID.randomUUID().toString(),
            chatId = chatId,
            content = replyText,
            kind = MessageKind.byValue(messageKind),
            userId = settings.settingsService.tokenId(),
            createdAt = now,
        )
        // Only a Success result goes on to read, which marks the same chat as read.
        val result = messageStore.messageService().sendMessage(message)
        if (result is LoadResult.Success<*>) read(intent)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Keeps the broadcast alive until the coroutine below finishes
        val receiver = goAsync()
        scope.launch {
            when (intent.action) {
                "org.koin.android.ACTION_DELETE" -> dismiss(intent)
                "com.belbero.notifications.ACTION_READ" -> read(intent)
                "com.belbero.notifications.ACTION_REPLY" -> reply(intent)
            }
            // This runs after the matched handler returns, and an unmatched action reaches it
            // right away.
            receiver.finish()
        }
    }
}
