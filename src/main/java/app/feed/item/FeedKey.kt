package app.feed.item

/**
 * Only id is public. TaskKey and PhoneKey keep their extra fields private.
 */
sealed class FeedKey(val id: Long) {

    class ChatKey(id: Long) : FeedKey(id)

    class TaskKey(id: Long, private val chatId: Long) : FeedKey(id)

    class PhoneKey(id: Long, private val phone: String) : FeedKey(id)
}
