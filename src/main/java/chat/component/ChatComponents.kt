package chat.component

import org.koin.core.module.Module
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * The Koin module of the per-chat components, the qualifier of their scope, and the id of the
 * scope of one chat.
 */
object ChatComponents {
    val modules: List<Module> get() = listOf(CHAT_MODULE)

    val logger: StringQualifier get() = LOG

    /**
     * For example, id 42 gives "chat:42:components".
     */
    fun componentKey(id: Long): String {
        return "chat:$id:components"
    }
}

private val LOG = named("ChatComponents")

private val CHAT_MODULE = module {
    // Every component in this scope shares one ComponentScope, so closing the scope cancels all
    // their coroutines together.
    scope(ChatComponents.logger) {

        // Component coroutines are cancelled when the scope closes
        scoped<JobScopeHolder> {
            ComponentScope()
        } onClose { scope ->
            scope?.job()?.cancel()
        }

        // Parameters are positional: the chat id comes first, then profileId.
        scoped<ChatController> { (id: Long, profileId: Long) ->
            CommonChatComponent(
                chatId = id,
                userId = profileId,
                scopeProvider = get()
            )
        }

        scoped<ThreadInputHandler> { (profileId: Long) ->
            SuggestionsComponent(
                userId = profileId,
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
