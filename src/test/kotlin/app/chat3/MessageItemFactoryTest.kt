/*
 * Builds rows with MessageItemFactory.buildItems for two MessageTask values that differ only in
 * kind, and compares the classes of the returned rows, in order. The call task carries its Call
 * through eventTask as a CallItem, while the user task has none. Robolectric supplies the
 * application context that Markwon and the factory need.
 */
package app.chat3

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.chat.item.MessageTextItem
import app.chat.item.MessageUserHeaderItem
import app.messenger.MessageEventItem
import app.messenger.MessageItem2
import app.task.MessageTask
import app.task.UserPresence
import app.thread.CallItem
import com.belbero.model.call.Call
import com.belbero.model.call.CallDirection
import com.belbero.model.call.CallPermissions
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import io.noties.markwon.Markwon
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rows the chat builds for the server's message kinds: a user's message is a header and its
 * text, a call is the event row and the titled row from its call extras, never a text row.
 */
@RunWith(RobolectricTestRunner::class)
class MessageItemFactoryTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun userMessagesGetTextRowsAndCallsEventRows() {
        val context: Context = RuntimeEnvironment.getApplication()
        val markwon = Markwon.create(context)
        val chat = ChatParameters.PlainChat(1)
        val now = DateTime.now()
        // A local builder: text, author and time stay fixed, and only id, kind and the optional
        // Call change. With call null, eventTask is null as well.
        fun task(id: Long, kind: MessageKind, call: Call? = null) = MessageTask(
            Message(id = id, chatId = 1, content = "Перезвоню после обеда", kind = kind, userId = 2, createdAt = now),
            UserPresence(2),
            eventTask = call?.let(::CallItem),
        )
        // Only the classes of the call rows are checked, so these fields need only satisfy the
        // constructor. Its messageId 11002 equals the id of the CALL task below.
        val call = Call(
            id = 11001, createdAt = now, duration = 65, waitTime = 5, missed = false, active = false,
            phoneNumber = "+79990001122", direction = CallDirection.INCOMING, recorded = false,
            virtualPhoneId = null, virtualPhoneNumber = null, virtualPhoneName = null, spam = false,
            participants = listOf(2), client = null, permissions = CallPermissions(edit = false, listen = false),
            chatId = 1, messageId = 11002, threadId = null,
        )

        val userRows = MessageItemFactory.buildItems(context, markwon, task(11001, MessageKind.USER), chat, chatTime = 1)
        val callRows = MessageItemFactory.buildItems(context, markwon, task(11002, MessageKind.CALL, call), chat, chatTime = 1)

        // Order matters here: the header must come before the text row, and the event row before
        // MessageItem2.
        assertEquals(listOf(MessageUserHeaderItem::class, MessageTextItem::class), userRows.map { it::class })
        assertEquals(listOf(MessageEventItem::class, MessageItem2::class), callRows.map { it::class })
    }
}
