package chat.component

fun create(threadId: Long): ThreadComponentApi {
    // Only positive ids get a real component; zero and negative ids get EmptyThreadComponent.
    return when (threadId > 0) {
        true -> ThreadComponent(threadId)
        else -> EmptyThreadComponent()
    }
}
