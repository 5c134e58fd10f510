package app.inbox2

import com.belbero.model.contact.Client
import com.belbero.model.inbox.InboxContact
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyValue
import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

internal class ClientInbox(
    @JvmField val client: Client,
    private val tags: List<Tag>
): ClientInboxSource {
    /**
     * replay = 1 lets late collectors get the latest value at once; before any emission they get
     * nothing.
     */
    private val userFlow = MutableSharedFlow<User>(replay = 1)
    private val contactsFlow = MutableSharedFlow<List<InboxContact>>(replay = 1)
    /**
     * Exposed as a plain Flow so callers cannot emit.
     */
    private val contactsFlowView: Flow<List<InboxContact>> = contactsFlow

    private val clientId: Long = client.id
    private val userId = client.userId
    /**
     * Ids from all inbox-contact multi-select properties; duplicates are kept, and the list is
     * empty if none match.
     */
    private val contactIds = client.properties
        .filterIsInstance<PropertyValue.MultiSelect>()
        .filter { it.field == PropertyType.INTERACTIVE_INBOX_CONTACT_IDS }
        .flatMap { it.value }

    override fun getClientId() = clientId
    override fun getUserId() = userId
    override fun getContactIds() = contactIds
    override fun getTags() = tags
    override fun getContactsFlow() = contactsFlowView
    override fun getUserFlow(): Flow<User> = userFlow

    suspend fun updateContacts(contacts: List<InboxContact>) {
        contactsFlow.emit(
            contacts.filter { getContactIds().contains(it.id) }
        )
    }

    suspend fun updateUser(users: List<User>) {
        // Nothing is emitted unless the list holds this client's user.
        users.find { it.id == getUserId() }?.let {
            userFlow.emit(it)
        }
    }
}
