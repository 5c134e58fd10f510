package chat.component

/**
 * Positive ids get a repository-backed component; zero or negative ids get the empty one.
 */
fun threadComponent(threadId: Long): ThreadComponentApi {
    return when (threadId > 0) {
        true -> ThreadComponent(threadId)
        else -> EmptyThreadComponent()
    }
}
