/*
 * Calls MessageFlags.computeFlags on MessageTask values built by task(), with no Android runtime.
 * The second argument is the previous message, or null for none. hasFlag then tests one bit of the
 * result.
 */
package app.chat3

import app.task.MessageTask
import app.task.UserPresence
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import org.joda.time.DateTime
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The message row flags: grouping of one author's messages and the sent mark of one's own. */
class MessageFlagsTest {

    private val chat = ChatParameters.PlainChat(1L)
    private val start = DateTime(2026, 1, 1, 10, 0)

    private fun task(id: Long, userId: Long, at: DateTime) = MessageTask(
        message = Message(id = id, chatId = 1L, content = "m$id", kind = MessageKind.USER, userId = userId, createdAt = at),
        userTask = UserPresence(userId),
    )

    @Test
    fun messagesOfOneAuthorGroupWithinFiveMinutes() {
        val first = task(1, 7, start)
        val close = task(2, 7, start.plusMinutes(4))
        val late = task(3, 7, start.plusMinutes(6))
        val other = task(4, 8, start.plusMinutes(1))

        // Bit 256 must be set for the first message and clear for the same author 4 minutes on. It
        // is set again at 6 minutes and for another author 1 minute on. So either a gap of 6
        // minutes or a new author breaks the run.
        assertTrue(MessageFlags.hasFlag(MessageFlags.computeFlags(first, null, 0, chat, 7), 256))
        assertFalse(MessageFlags.hasFlag(MessageFlags.computeFlags(close, first, 0, chat, 7), 256))
        assertTrue(MessageFlags.hasFlag(MessageFlags.computeFlags(late, first, 0, chat, 7), 256))
        assertTrue(MessageFlags.hasFlag(MessageFlags.computeFlags(other, first, 0, chat, 7), 256))
    }

    @Test
    fun onlyOnesOwnMessageKeepsTheSentMark() {
        val mine = task(5, 7, start)
        // Bit 4 must be set only when the last argument equals the author 7. Given 8, the same
        // message loses it.
        assertTrue(MessageFlags.hasFlag(MessageFlags.computeFlags(mine, null, 0, chat, 7), 4))
        assertFalse(MessageFlags.hasFlag(MessageFlags.computeFlags(mine, null, 0, chat, 8), 4))
    }
}
