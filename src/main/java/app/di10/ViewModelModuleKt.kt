/*
 * Registers a Koin module that builds a fresh DiscussionsViewModel or CreateChatViewModel on every
 * request.
 */
package app.di10

import app.chat.create.CreateChatViewModel
import app.discussions.DiscussionsViewModel
import org.koin.core.module.Module
import org.koin.dsl.module

val module: Module = module {
    factory<DiscussionsViewModel> { DiscussionsViewModel() }
    factory<CreateChatViewModel> { CreateChatViewModel() }
}
