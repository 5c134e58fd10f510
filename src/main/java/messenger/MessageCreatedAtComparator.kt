package messenger

import com.belbero.model.message.Message

/**
 * Ascending: earlier createdAt sorts first, and equal times compare as zero.
 */
internal class MessageCreatedAtComparator<T > : Comparator<Message> {

  /**
   * Orders messages by their creation time.
   */
  override fun compare(a: Message, b: Message): Int =
    compareValues(a.createdAt, b.createdAt)
}
