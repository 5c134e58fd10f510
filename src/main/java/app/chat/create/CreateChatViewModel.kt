/*
 * Builds a discussion chat from the current name and a user selection, sends it through the
 * repository and exposes a name field error when the request fails.
 */
package app.chat.create

import app.chat2.ChatRepository
import app.ui.awaitFirst
import app.navigation.TaggedCoroutineHost
import co.quateto.core.model.Chat
import co.quateto.core.model.SubTypeChat
import co.quateto.core.model.request.ChatData
import co.quateto.core.model.request.ChatRequest
import com.belbero.model.user.select.SelectableUser
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.component.inject

class CreateChatViewModel : TaggedCoroutineHost() {
    private val repository: ChatRepository by inject()

    val name = MutableStateFlow("")
    val errorMessage = MutableStateFlow<String?>(null)


    suspend fun createChat(selection: Set<SelectableUser>): LoadResult<Chat> {
        val groups = selection.filterIsInstance<SelectableUser.Group>()
        // Set difference keeps every selected entry that is not a group, so the two lists never
        // overlap; e.g. {u1, g1} gives users [u1] and groups [g1].
        val users = selection - groups

        val result = repository.createChat(
            ChatRequest(
                ChatData(
                    name.awaitFirst(),
                    SubTypeChat.DISCUSSION,
                    users.map(SelectableUser::id),
                    groups.map { it.tag.id }
                )
            )
        )

        // Only a failure touches errorMessage: it takes the first API error for field chat.name,
        // or null if there is none, so a success leaves any earlier message in place.
        if (result is LoadResult.Failure) {
            errorMessage.value =
                result.apiErrors.errors.firstOrNull { it.field == "chat.name" }?.message
        }

        return result
    }

}
