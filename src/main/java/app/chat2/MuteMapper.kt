/*
 * Maps a Chat to a copy whose muted flag is the inverse of enabled.
 */
package app.chat2

import co.quateto.core.model.Chat

internal class MuteMapper(
  private val enabled: Boolean,
) : (Chat) -> Chat {

  override fun invoke(chat: Chat): Chat =
    chat.copy(muted = !enabled)
}
