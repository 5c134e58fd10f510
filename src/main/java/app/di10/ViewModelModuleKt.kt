package app.di10

import app.chat.create.CreateChatViewModel
import app.discussions.DiscussionsViewModel
import io.noties.markwon.Markwon
import org.koin.core.module.Module
import org.koin.dsl.module

val module: Module = module {
    // factory builds a new instance on each injection, never a shared one.
    factory<DiscussionsViewModel> { DiscussionsViewModel() }
    factory<CreateChatViewModel> { CreateChatViewModel() }
    // Renders the markdown of the chats list's message previews; messenger.linkifyModules defines
    // the full one with its plugins, which replaces this one when loaded after it.
    single<Markwon> { Markwon.create(get()) }
}
