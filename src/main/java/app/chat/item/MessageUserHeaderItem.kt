/*
 * A chat row that shows the sender header of one message: avatar, name, online dot, send time and
 * a status icon. Two items are equal when their message task and flags match, and getChangePayload
 * records which of those two differ as bits 2 and 4 in an ItemCounter. The holder merges those
 * payloads to refresh only the views affected. Name, avatar and online state come from flows of
 * the task's user task. Time and icon are read from the message and the item's flags.
 */
package app.chat.item

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.chat3.ItemCounter
import app.chat3.ChatRowItem
import app.chat3.MessageItemFactory
import app.chat3.addFlag
import app.chat3.addFlagIf
import app.chat3.hasFlag
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.items3.DecorationDiff
import app.items3.DecorationHolder
import app.items3.Decorations
import app.message.items.CountedItem
import app.task.MessageTask
import app.ui.ContextUtils
import app.ui.DateFormatter
import app.ui.hashCodeOf
import co.quateto.core.ui.view.avatar.AvatarImageView
import messenger.DrawableRes
import messenger.IdRes
import messenger.IntRes

class MessageUserHeaderItem(
  private val messageTask: MessageTask,
  override val flags: Int,
  override var decorations: Decorations = Decorations(),
) : DecoratedItem<MessageUserHeaderItem.Holder>(),
  ChatRowItem,
  DecorationHolder,
  CountedItem {

  override val type: Int = IdRes.messageUserHeader

  override val layoutRes: Int = IntRes.messageUserHeaderLayout

  override val task: MessageTask get() = messageTask

  override fun count(): Int = -16

  override fun equals(other: Any?) = other === this ||
    other is MessageUserHeaderItem &&
    other.messageTask == messageTask &&
    other.flags == flags

  override fun hashCode() = hashCodeOf(messageTask.message)

  /**
   * The id depends only on the task's uuid, so a flag change keeps the same row id.
   */
  override fun generateId(): Long = ContextUtils.hashCodeLong("user_header", messageTask.uuid)

  // Bit 2: the message task changed, bit 4: the flags changed
  override fun getChangePayload(newItem: DecoratedItem<*>): ItemCounter =
    if (newItem !is MessageUserHeaderItem) ItemCounter(0)
    else ItemCounter(
      0
        .addFlagIf(newItem.messageTask != messageTask, 2)
        .addFlagIf(newItem.flags != flags, 4)
    )

  override fun getViewHolder(v: View): Holder = Holder(v)

  /**
   * Only flags are replaced; task and decorations carry over, so the copy keeps the same id.
   */
  override fun withFlags(flags: Int): MessageUserHeaderItem =
    MessageUserHeaderItem(messageTask, flags, decorations)

  override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)

  class Holder(view: View) : CoroutineViewHolder<MessageUserHeaderItem>(view) {
    private val avatarView = view.findViewById<AvatarImageView>(IdRes.avatar)
    private val nameView = view.findViewById<TextView>(IdRes.name)
    private val status = view.findViewById<ImageView>(IdRes.status)
    private val timeView = view.findViewById<TextView>(IdRes.time)

    private fun bindFlows(item: MessageUserHeaderItem) {
      collectSafely(item.task.userTask.users, "user") { user ->
        if (user.displayName.isEmpty() && user.imageUrl == null && user.avatarLetters.isEmpty()) {
          avatarView.setImageResource(DrawableRes.avatarPlaceholder)
          nameView.setBackgroundResource(DrawableRes.avatarBackground)
          nameView.setText(null)
        } else {
          avatarView.avatar = user.glideImage()
          nameView.background = null
          nameView.text = user.nameWithStatus()
        }
      }
      collectSafely(item.task.userTask.online, "online") { online ->
        avatarView.online = online
      }
    }

    override fun bindView(item: MessageUserHeaderItem, payloads: List<Any>) {
      // Flows are bound again on every bind, partial payload binds included.
      bindFlows(item)
      // A full bind has no payloads, and 6 sets both bit 2 and bit 4 so every branch runs.
      // Otherwise the counts are combined with addFlag. For example, a single ItemCounter(2)
      // updates only the time, while ItemCounter(4) updates both time and icon.
      val flags = if (payloads.isEmpty()) 6
      else payloads.fold(0) { acc, next -> if (next is ItemCounter) acc.addFlag(next.count) else acc }
      // The time also depends on flag 512, so a flag change must redraw it.
      if (flags.hasFlag(2) || flags.hasFlag(4)) {
        val date = item.task.message.createdAt
        timeView.text = if (item.flags.hasFlag(512)) {
          DateFormatter.formatDateTime(date, itemView.context)
        } else date.toString("HH:mm")
      }
      if (flags.hasFlag(4)) {
        val icon = MessageItemFactory.iconFor(item.flags, itemView.context)
        status.setImageDrawable(icon)
        // GONE removes the icon's space when there is no drawable.
        status.visibility = if (icon != null) View.VISIBLE else View.GONE
      }
    }
  }
}
