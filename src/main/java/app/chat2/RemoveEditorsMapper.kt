/*
 * Returns a copy of a Chat with managerId taken out of managerIds; an absent id leaves the
 * contents unchanged.
 */
package app.chat2

import co.quateto.core.model.Chat

internal class RemoveEditorsMapper(
  private val managerId: Long,
) : (Chat) -> Chat {

  override fun invoke(chat: Chat): Chat =
    chat.copy(managerIds = chat.managerIds - managerId)
}
