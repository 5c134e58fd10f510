package app.chat

import app.chat.di.createScope
import app.navigation.NavScreen
import org.koin.core.scope.Scope

/**
 * The Koin scope of chat [chatId]'s components (its ChatController and the rest), opened for
 * [screen]: made when no screen holds it yet, and then closed with that screen.
 */
fun chatScope(screen: NavScreen, chatId: Long): Scope? = screen.createScope(chatId)
