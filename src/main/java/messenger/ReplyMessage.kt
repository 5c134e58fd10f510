package messenger

import kotlinx.coroutines.flow.Flow

/**
 * Represents a message that is replied to.
 */
data class ReplyMessage(
  val id: Long,
  override val title: Flow<CharSequence>,
  override val subtitle: CharSequence
) : TitledItem
