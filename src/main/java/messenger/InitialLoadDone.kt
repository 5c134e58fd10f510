package messenger

import app.navigation.RequestResult

/**
 * Sent by [MessagesDataSource] once the first page of a chat is shown (and scrolled to its target).
 */
class InitialLoadDone : RequestResult
