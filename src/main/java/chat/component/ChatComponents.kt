package chat.component

import org.koin.core.module.Module
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

internal fun getChatModule(): Module = CHAT_MODULE

internal fun getLogger(): StringQualifier = LOG

/**
 * For example, id 42 gives "chat:42:components".
 */
internal fun componentKey(id: Long): String {
    return "chat:$id:components"
}

private val LOG = named("ChatComponents")

private val CHAT_MODULE = module {
    // Every component in this scope shares one ComponentScope, so closing the scope cancels all
    // their coroutines together.
    scope(getLogger()) {

        // Component coroutines are cancelled when the scope closes
        scoped<JobScopeHolder> {
            ComponentScope()
        } onClose { scope ->
            scope?.job()?.cancel()
        }

        // Parameters are positional: the chat id comes first, then profileId.
        scoped<ChatController> { (id: Long, profileId: Long) ->
            CommonChatComponent(
                id = id,
                profileId = profileId,
                componentScopeProvider = get()
            )
        }

        scoped<ThreadInputHandler> { (profileId: Long) ->
            SuggestionsComponent(
                profileId = profileId,
                componentScopeProvider = get()
            )
        }

        scoped<NoteComponent2> { (id: Long) ->
            ChatNoteComponent(
                id = id,
                componentScopeProvider = get(),
                noteRepository = get(),
                simpleStore = get()
            )
        }
    }
}
