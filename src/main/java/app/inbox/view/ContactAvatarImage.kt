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
     * Falls back to an empty ColorDrawable when no tinted drawable is returned; a null or unlisted
     * kind gets the default avatar.
     */
    override fun placeholder(
        context: Context,
        actualWidth: Int,
        actualHeight: Int
    ): Drawable = ContextUtils.getTintedDrawable(
        when (inboxContact?.kind) {
            InboxContactKind.WHATSAPP,
            InboxContactKind.PERSONAL_WHATSAPP -> MessageIcons.whatsapp
            InboxContactKind.AVITO -> MessageIcons.avito
            InboxContactKind.VK -> MessageIcons.vk
            InboxContactKind.INSTAGRAM -> MessageIcons.instagram
            InboxContactKind.TELEGRAM -> MessageIcons.telegram
            else -> MessageIcons.defaultAvatar
        },
        context
    ) ?: ColorDrawable()
}
