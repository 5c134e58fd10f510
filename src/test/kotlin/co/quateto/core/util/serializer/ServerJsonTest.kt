/*
 * Decodes fixed JSON strings through the app's two parsers. The Gson from createDefaultGson picks
 * a NotificationEvent subclass by the key field, and the kotlinx Json from JsonConfig decodes a
 * Bootstrap body. The tests check mapping from snake-case fields and the fallback for an unknown
 * event key. They also check that the bootstrap decodes despite an unrecognized field and fills
 * absent ones with defaults.
 */
package co.quateto.core.util.serializer

import app.gson.createDefaultGson
import co.quateto.core.model.ChatEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.MessageEvent
import co.quateto.core.model.NotificationEvent
import co.quateto.core.model.UnknownEvent
import com.belbero.model.bootstrap.Blocking
import com.belbero.model.bootstrap.Bootstrap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import serialization.JsonConfig

/** Socket events through the app's Gson factory, and a bootstrap body through its kotlinx Json. */
@RunWith(RobolectricTestRunner::class)
class ServerJsonTest {

    /** App starts Koin for each test; the next test's App needs it stopped. */
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()


    private val gson = createDefaultGson()

    private fun event(json: String) = gson.fromJson(json, NotificationEvent::class.java)

    @Test
    fun socketEventsBecomeTheirModelClasses() {
        val message = event("""{"id":"e1","key":"message.created","trackable":{"message_id":5,"chat_id":7,"uuid":"u1"}}""")
        // The cast throws ClassCastException, failing the test, if the key did not select
        // MessageEvent.
        message as MessageEvent
        assertEquals(EventKey.MESSAGE_CREATED, message.key)
        assertEquals(5L, message.payload.messageId)
        assertEquals(7L, message.payload.chatId)

        val chat = event("""{"id":"e2","key":"chat.update","trackable":{"id":9,"name":"Sales","token":"t",
            |"members_count":3,"unread_messages_count":2}}""".trimMargin())
        chat as ChatEvent
        assertEquals(EventKey.CHAT_UPDATE, chat.key)
        assertEquals(9L, chat.trackable.id)
        assertEquals("Sales", chat.trackable.name)
        assertEquals(2, chat.trackable.unreadMessagesCount)

        // An unrecognized key with an empty trackable must still decode, to UnknownEvent rather
        // than an error.
        val unknown = event("""{"id":"e3","key":"no.such.key","trackable":{}}""")
        assertTrue(unknown is UnknownEvent)
    }

    @Test
    fun bootstrapBodyDecodesWithDefaultsAndBlocking() {
        val json = JsonConfig.createJson()
        val bootstrap = json.decodeFromString(Bootstrap.serializer(), """{"profile":{"id":1,"role":"admin",
            |"jwt":"j","token":"t","in_company":true,"company_id":3,"blocking":"user_suspended","unknown":1},
            |"user":{"id":1,"first_name":"Anna"},"company":{"id":3,"name":"Acme"}}""".trimMargin())
        assertEquals(1L, bootstrap.profile.id)
        assertEquals(3L, bootstrap.profile.companyId)
        assertEquals(Blocking.USER_SUSPENDED, bootstrap.profile.blocking)
        assertEquals("Acme", bootstrap.company.name)
        // The body has no customProperties, so this checks that its default is an empty
        // collection.
        assertTrue(bootstrap.customProperties.isEmpty())
    }
}
