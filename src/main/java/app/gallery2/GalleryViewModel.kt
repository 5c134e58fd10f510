/*
 * Holds gallery data for one image of a chat and emits a close action when the socket reports that
 * this chat was deleted.
 */
package app.gallery2

import app.gallery.GalleryDataSource
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.route.SocketClient
import app.ui3.CloseAction
import co.quateto.core.model.DeleteEvent
import co.quateto.core.model.EventKey
import kotlinx.coroutines.flow.MutableSharedFlow
import org.koin.core.component.inject

class GalleryViewModel(
    chatId: Long,
    imageId: Long
) : TaggedCoroutineHost() {
    private val service: SocketClient by inject()

    val dataSource = GalleryDataSource(attachmentStore(), chatId, imageId)
    val events = MutableSharedFlow<RequestResult>()

    init {
        // Listening is bound to scope; events for other chats or other delete keys are ignored.
        service.listenOn(scope) { e ->
            if (e is DeleteEvent && e.key == EventKey.CHAT_DELETE && e.entityId == chatId) {
                events.emit(CloseAction)
            }
        }
    }
}
