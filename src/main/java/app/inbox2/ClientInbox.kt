/*
 * Wraps a client and its tags, and republishes only the contacts and the user that belong to that
 * client. updateContacts and updateUser each emit into a shared flow with a replay of one. A
 * collector that subscribes after an update therefore still receives the latest value.
 */
package app.inbox2

import com.belbero.model.contact.Client
import com.belbero.model.inbox.InboxContact
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyValue
import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class ClientInbox(
    @JvmField val client: Client,
    override val tags: List<Tag>
): ClientInboxSource {
    private val userFlowSource = MutableSharedFlow<User>(replay = 1)
    private val contactsFlowSource = MutableSharedFlow<List<InboxContact>>(replay = 1)
    override val contactsFlow: Flow<List<InboxContact>> = contactsFlowSource

    override val clientId: Long = client.id
    override val userId = client.userId
    override val userFlow: Flow<User> = userFlowSource
    /**
     * Computed once at construction by concatenating the matching properties' values; for example,
     * properties holding [3] and [5, 7] give [3, 5, 7].
     */
    override val contactIds = client.properties
        .filterIsInstance<PropertyValue.MultiSelect>()
        .filter { it.field == PropertyType.INTERACTIVE_INBOX_CONTACT_IDS }
        .flatMap { it.value }

    suspend fun updateContacts(contacts: List<InboxContact>) {
        contactsFlowSource.emit(
            contacts.filter { contactIds.contains(it.id) }
        )
    }

    suspend fun updateUser(users: List<User>) {
        // When no user has the client's userId, nothing is emitted and the previously replayed
        // user stays current.
        users.find { it.id == userId }?.let {
            userFlowSource.emit(it)
        }
    }
}
