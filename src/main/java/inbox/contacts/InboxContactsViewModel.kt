/*
 * Holds one inbox's contacts as state flows and lets a contact be detached from the inbox. The
 * init block fills `contacts` from InboxRepository. detachInboxContact reads that list to build an
 * edit request sent through ClientRepository, and then drops the contact locally if the request
 * does not fail.
 */
package inbox.contacts

import app.ui.awaitFirst
import app.inbox3.InboxRepository
import app.items3.Decorations
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.ui3.BackAction
import app.ui3.ToastMessage
import client.repository.ClientRepository
import co.quateto.core.model.ClientRequest
import co.quateto.core.model.PropertyRequest
import com.belbero.model.properties.PropertyType
import com.belbero.networking.LoadResult
import inbox.item.ContactItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.component.inject

/**
 * Loads the contacts for inboxContactIds once, at construction. `loading` is cleared when the load
 * ends; after a failure the list stays empty.
 */
class InboxContactsViewModel(
    private val inboxId: Long,
    private val inboxContactIds: List<Long>
) : TaggedCoroutineHost() {

    /**
     * Injected through Koin; used only to send the detach edit for inboxId.
     */
    private val networkClient: ClientRepository by inject()

    private val contactService: InboxRepository by inject()

    val contacts = MutableStateFlow<List<ContactItem>>(emptyList())

    val loading = MutableStateFlow(true)

    init {
        scope.launch {
            val result = contactService.contactsByIds(inboxContactIds)
            if (result is LoadResult.Success) {
                // Every row starts with a divider offset 72 dp from the left.
                val items = result.data.map { ContactItem(it, Decorations(divider = true, dividerLeftOffsetDp = 72)) }
                // The last row's decorations are replaced wholesale rather than merged, so the
                // divider settings from the previous step are not carried over to it.
                items.lastOrNull()?.apply { decorations = Decorations(bottomShadow = true, bottomOffsetsDp = 16) }
                contacts.value = items
            }
            // Runs after any result, so the spinner stops even when nothing was loaded.
            loading.value = false
        }
    }

    suspend fun detachInboxContact(contactId: Long): RequestResult {
        // NonCancellable lets the request and the local list update finish even if the caller's
        // scope is cancelled midway.
        return withContext(NonCancellable + Dispatchers.IO) {
            // The request carries every id currently shown, less contactId.
            val detachRequest = ClientRequest.create(
                properties = listOf(
                    PropertyRequest(
                        -1L,
                        contacts.awaitFirst().map { it.inboxContact.id } - contactId,
                        PropertyType.INTERACTIVE_INBOX_CONTACT_IDS
                    )
                )
            )
            val result = networkClient.editClient(inboxId, detachRequest)
            // Any result other than Failure counts as success.
            if (result is LoadResult.Failure) {
                // The toast is the lambda's value, so it becomes the returned RequestResult.
                ToastMessage(text = result.message)
            } else {
                // The row is removed only after the server accepts the edit, so the shown list
                // matches what was sent.
                contacts.value = contacts.value.filterNot { it.inboxContact.id == contactId }
                BackAction
            }
        }
    }
}
