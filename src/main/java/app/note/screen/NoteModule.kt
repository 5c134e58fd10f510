package app.note.screen

import app.navigation.DeeplinkNavigator
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The chat note editor: its navigator and its view model, one per note screen.
 */
val noteModule = module {
    single<DeeplinkNavigator>(named("note")) { NoteNavigator }
    factory { (chatId: Long) -> NoteViewModel(chatId) }
}
