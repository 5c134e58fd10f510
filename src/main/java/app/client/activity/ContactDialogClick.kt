/*
 * Dialog click handler that turns the chosen contact into a ContactMessage and sends it through
 * the screen's root router. The contact's kind picks the analytics source, and it also decides
 * which one of clientId, phone or email carries a real value.
 */
package app.client.activity

import android.content.DialogInterface
import app.analytics.EntityKind
import com.belbero.model.inbox.InboxContact
import com.belbero.model.inbox.InboxContactKind
import app.parcel.ContactMessage

private class ContactDialogClick(
    private val screen: ClientActivityScreen,
    private val contact: InboxContact?,
) : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {
        // Every messenger kind maps to INBOX_MESSENGER, and a null contact or any kind not listed
        // falls through to CLIENTS.
        val source = when (contact?.kind) {
            InboxContactKind.PHONE -> EntityKind.CALL
            InboxContactKind.EMAIL -> EntityKind.MAIL
            InboxContactKind.TELEGRAM,
            InboxContactKind.VK,
            InboxContactKind.WHATSAPP,
            InboxContactKind.INSTAGRAM,
            InboxContactKind.AVITO,
            InboxContactKind.PERSONAL_WHATSAPP -> EntityKind.INBOX_MESSENGER
            else -> EntityKind.CLIENTS
        }
        // clientId is the contact's id only when its kind reports isMessenger(), and -1L
        // otherwise, so a null contact gives -1L.
        val clientId = contact
            ?.takeIf { contact ->
                contact.kind.isMessenger()
            }
            ?.id
            ?: -1L

        // phone holds the username only for a PHONE contact and is empty otherwise; email below
        // follows the same rule for EMAIL.
        val phone = contact
            ?.takeIf {
                it.kind == InboxContactKind.PHONE
            }
            ?.username
            .orEmpty()

        val email = contact
            ?.takeIf {
                it.kind == InboxContactKind.EMAIL
            }
            ?.username
            .orEmpty()

        // Every message sent from here has createConversation = false.
        screen.handleEvent(
            event = ContactMessage(
                source = source,
                phone = phone,
                email = email,
                clientId = clientId,
                createConversation = false,
            ),
            router = screen.rootRouter,
        )
    }
}
