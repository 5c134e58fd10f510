package inbox

import co.quateto.gap.R

/**
 * Colours that mark which outside messenger a message came through.
 */
object ChannelColors {
    val WHATSAPP = R.color.channel_whatsapp
    val TELEGRAM = R.color.channel_telegram
    val INSTAGRAM = R.color.channel_instagram
    val AVITO = R.color.channel_avito
    val VK = R.color.channel_vk
    val DEFAULT = R.color.channel_default
}
