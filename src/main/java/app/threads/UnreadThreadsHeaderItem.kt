/*
 * List header for unread threads, titled from a string resource. Its id is derived from its view
 * type, so every instance gets the same stable id. Decoration checks are left to
 * replaceDecorations.
 */
package app.threads

import android.content.Context
import app.feed.item.HeaderItem
import app.items3.DecorationHolder
import app.items3.Decorations
import app.items3.replaceDecorations
import co.quateto.gap.R

internal class UnreadThreadsHeaderItem(
  context: Context,
  override var decorations: Decorations
) : HeaderItem(context.getString(R.string.header_unread_threads)), DecorationHolder {
  override val type: Int = EventModule.unreadThreadsHeader

  override fun generateId() = type.toLong()

  override fun containsDecoration(decorations: Decorations) =
    replaceDecorations(decorations)
}
