/*
 * Provides a contact's avatar image, loaded from the contact's avatar URL, with a tinted
 * placeholder icon picked by the contact's kind. A null contact gives an empty URL and the default
 * icon.
 */
package app.inbox.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import app.inbox.MessageIcons
import app.ui.ContextUtils
import com.belbero.model.AbstractGlideImage
import com.belbero.model.inbox.InboxContact
import com.belbero.model.inbox.InboxContactKind

class ContactAvatarImage(
    private val inboxContact: InboxContact?
) : AbstractGlideImage(inboxContact?.avatarUrl.orEmpty()) {

    /**
     * Both WhatsApp kinds share one icon, and a null contact or any unlisted kind falls back to
     * the default. If tinting yields null, an empty ColorDrawable is returned instead.
     */
    override fun placeholder(
        context: Context,
        actualWidth: Int,
        actualHeight: Int
    ): Drawable = ContextUtils.getTintedDrawable(
        when (inboxContact?.kind) {
            InboxContactKind.WHATSAPP,
            InboxContactKind.PERSONAL_WHATSAPP -> MessageIcons.avatarWhatsapp
            InboxContactKind.AVITO -> MessageIcons.avatarAvito
            InboxContactKind.VK -> MessageIcons.avatarVk
            InboxContactKind.INSTAGRAM -> MessageIcons.avatarInstagram
            InboxContactKind.TELEGRAM -> MessageIcons.avatarTelegram
            else -> MessageIcons.avatarDefault
        },
        context
    ) ?: ColorDrawable()
}
