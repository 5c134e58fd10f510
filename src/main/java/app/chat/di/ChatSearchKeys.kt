package app.chat.di

/**
 * The search screens' way to the keys of [chatSearchModule]'s scopes.
 */
object ChatSearchModules {
    /** The id of the search scope of chat [chatId], shared by the search screen and its tabs. */
    fun searchKey(chatId: Long): String = app.chat.di.searchKey(chatId)
}
