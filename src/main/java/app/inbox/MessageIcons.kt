package app.inbox

import androidx.annotation.DrawableRes
import co.quateto.gap.R

/**
 * Icons of the inbox rows: the small channel icon beside a request (message*) and the avatar
 * placeholder of its contact (avatar*, call*, email*).
 */
object MessageIcons {

    @DrawableRes val messageWhatsapp = R.drawable.ic_whatsapp_colored_20dp
    @DrawableRes val messageTelegram = R.drawable.ic_telegram_colored_20dp
    @DrawableRes val messageInstagram = R.drawable.ic_instagram_colored_20dp
    @DrawableRes val messageAvito = R.drawable.ic_avito_colored_20dp
    @DrawableRes val messageVk = R.drawable.ic_vk_colored_20dp

    @DrawableRes val avatarWhatsapp = R.drawable.ic_whatsapp_filled_40dp
    @DrawableRes val avatarTelegram = R.drawable.ic_telegram_filled_40dp
    @DrawableRes val avatarInstagram = R.drawable.ic_instagram_filled_40dp
    @DrawableRes val avatarAvito = R.drawable.ic_avito_filled_40dp
    @DrawableRes val avatarVk = R.drawable.ic_vk_filled_40dp
    @DrawableRes val avatarDefault = R.drawable.ic_inbox_avatar_40dp

    @DrawableRes val callDefault = R.drawable.ic_inbox_call_40dp
    @DrawableRes val callIncoming = R.drawable.ic_inbox_call_incoming_40dp
    @DrawableRes val callOutgoing = R.drawable.ic_inbox_call_outgoing_40dp

    @DrawableRes val emailDefault = R.drawable.ic_mail_filled_40dp
    @DrawableRes val emailSent = R.drawable.ic_inbox_mail_sent_40dp

    /**
     * Shown while a request's details are not loaded yet.
     */
    @DrawableRes val placeholder = R.drawable.ic_inbox_placeholder_40dp

    /** Placeholders of a request row while its data loads. */
    @DrawableRes val avatarPlaceholder = R.drawable.ic_inbox_placeholder_40dp
    @DrawableRes val titlePlaceholder = R.drawable.name_placeholder
    @DrawableRes val previewPlaceholder = R.drawable.name_placeholder
    @DrawableRes val timePlaceholder = R.drawable.name_placeholder
}
