/*
 * Message payload, holding either plain text or a list of file URIs.
 */
package co.quateto.core.misc

import android.net.Uri

sealed class MessageContent {
    /**
     * Текстовое сообщение
     */
    class Text(val text: String) : MessageContent()

    /**
     * Список файлов
     */
    class Files(val files: List<Uri>) : MessageContent()
}
