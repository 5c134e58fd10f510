/*
 * Per-channel limits on what a message may contain and whether it may be edited; every flag
 * defaults to allowed and window to Int.MAX_VALUE.
 */
package co.quateto.inbox.model

enum class MessagingPolicy(
    @JvmField val allowsImages: Boolean = true,
    @JvmField val allowsFiles: Boolean = true,
    @JvmField val allowsTextWithImage: Boolean = true,
    @JvmField val allowsTextWithFile: Boolean = true,
    @JvmField val allowsEditing: Boolean = true,
    @JvmField val window: Int = Int.MAX_VALUE,
) {
    DEFAULT,
    INSTAGRAM(
        allowsFiles = false,
        allowsTextWithImage = false,
        allowsTextWithFile = false,
        allowsEditing = false,
        window = 24
    ),
    WHATSAPP(
        allowsEditing = false,
        allowsTextWithFile = false,
        window = 24
    ),
    TELEGRAM,
    /**
     * AVITO turns off images, files, both text-with-attachment options and editing.
     */
    AVITO(allowsImages = false, allowsFiles = false, allowsTextWithImage = false, allowsTextWithFile = false, allowsEditing = false),
    VK(allowsEditing = false),
    PERSONAL_WHATSAPP(allowsEditing = false, allowsTextWithFile = false),
}
