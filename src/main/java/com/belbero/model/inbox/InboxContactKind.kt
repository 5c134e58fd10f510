/*
 * Enum of contact channels, each serialized under a lowercase SerialName. Each constant carries a
 * title string resource, three icon drawables at 20dp, 24dp and 40dp sizes, and the MessageKind
 * used for that channel's messages. isMessenger separates the six chat channels from EMAIL and
 * PHONE.
 */
package com.belbero.model.inbox

import com.belbero.model.message.MessageKind
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class InboxContactKind(
    val titleRes: Int,
    val iconRes: Int,
    val smallIconRes: Int,
    val largeIconRes: Int,
    val messageKind: MessageKind
) {

    @SerialName("telegram") TELEGRAM(
        R.string.telegram,
        R.drawable.ic_telegram_colored_20dp,
        R.drawable.ic_telegram_filled_24dp,
        R.drawable.ic_telegram_filled_40dp,
        MessageKind.TELEGRAM
    ),
    @SerialName("instagram") INSTAGRAM(
        R.string.instagram,
        R.drawable.ic_instagram_colored_20dp,
        R.drawable.ic_instagram_filled_24dp,
        R.drawable.ic_instagram_filled_40dp,
        MessageKind.INSTAGRAM
    ),
    @SerialName("whatsapp") WHATSAPP(
        R.string.whatsapp,
        R.drawable.ic_whatsapp_colored_20dp,
        R.drawable.ic_whatsapp_filled_24dp,
        R.drawable.ic_whatsapp_filled_40dp,
        MessageKind.WHATSAPP
    ),
    /**
     * Shares WhatsApp's title and icons, so it differs from WHATSAPP only in its serial name and
     * MessageKind.
     */
    @SerialName("personal_whatsapp") PERSONAL_WHATSAPP(
        R.string.whatsapp,
        R.drawable.ic_whatsapp_colored_20dp,
        R.drawable.ic_whatsapp_filled_24dp,
        R.drawable.ic_whatsapp_filled_40dp,
        MessageKind.PERSONAL_WHATSAPP
    ),
    @SerialName("avito") AVITO(
        R.string.avito,
        R.drawable.ic_avito_colored_20dp,
        R.drawable.ic_avito_filled_24dp,
        R.drawable.ic_avito_filled_40dp,
        MessageKind.AVITO
    ),
    @SerialName("vk") VK(
        R.string.vk,
        R.drawable.ic_vk_colored_20dp,
        R.drawable.ic_vk_filled_24dp,
        R.drawable.ic_vk_filled_40dp,
        MessageKind.VK
    ),
    /**
     * titleRes is 0 here and for PHONE, a value Android never assigns to a resource, so no title
     * string can be loaded from it.
     */
    @SerialName("email") EMAIL(
        0,
        R.drawable.ic_mail_colored_20dp,
        R.drawable.ic_mail_filled_24dp,
        R.drawable.ic_mail_filled_40dp,
        MessageKind.EMAIL
    ),
    /**
     * Maps to MessageKind.CALL rather than a kind of the same name.
     */
    @SerialName("phone") PHONE(
        0,
        R.drawable.ic_phone_colored_20dp,
        R.drawable.ic_phone_filled_24dp,
        R.drawable.ic_phone_filled_40dp,
        MessageKind.CALL
    );

    /**
     * The when lists every constant with no else branch, so adding a constant does not compile
     * until it is classified here.
     */
    val isMessenger: Boolean
        get() = when (this) {
            TELEGRAM -> true
            INSTAGRAM -> true
            WHATSAPP -> true
            PERSONAL_WHATSAPP -> true
            AVITO -> true
            VK -> true
            EMAIL -> false
            PHONE -> false
        }
}
