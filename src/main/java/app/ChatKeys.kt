package app

/**
 * Koin scope id of the screens that belong to one chat, so the screens of the same chat share
 * their scope (a chat id of -1 stands for "no chat").
 */
fun chatKeyChat(chatId: Long): String = "chat:$chatId"
