/*
 * Represents one email row in a list. create builds the row from an EmailTask, highlights the
 * search query in the sender, receiver, title and body, and puts in placeholder strings when the
 * title or body is missing. Holder sets the fixed fields in bindView, then collects the task's
 * state flow to keep the message-count badge up to date. createAdapter supplies the hook that
 * attaches the row's listeners. Equality and the stable id let the adapter tell when a row for the
 * same email has changed.
 */
package call.item

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import app.ui4.setTextColorRes
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.thread.EmailTask
import app.ui.formatDateTime
import app.ui.getTintedDrawable
import app.ui.hashCodeOf
import app.ui.highlightText
import call.R
import com.belbero.model.email.Mailbox
import com.mikepenz.fastadapter.listeners.CustomEventHook

class EmailItem(
  val task: EmailTask,
  private val sender: CharSequence,
  private val receiver: CharSequence,
  private val title: CharSequence,
  private val body: CharSequence,
) : DecoratedItem<EmailItem.Holder>() {

  override val type: Int get() = R.id.emailType
  override val layoutRes: Int get() = R.layout.item_email

  override fun getViewHolder(v: View): Holder = Holder(v)

  /**
   * Equality also needs hasSameContent. hashCode uses only the email and the four texts, which
   * equal items always share, so the two stay consistent.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is EmailItem) return false
    return task.email == other.task.email
        && sender == other.sender
        && receiver == other.receiver
        && title == other.title
        && body == other.body
        && hasSameContent(other)
  }

  override fun hashCode(): Int = hashCodeOf(task.email, sender, receiver, title, body)

  /**
   * The email id is the item id, so items built for the same email count as the same row.
   */
  override fun generateId(): Long = task.email.id

  class Holder(itemView: View) : CoroutineViewHolder<EmailItem>(itemView) {
    private val icon: ImageView = itemView.findViewById(R.id.icon)
    private val senderView: TextView = itemView.findViewById(R.id.senderView)
    private val divider: View = itemView.findViewById(R.id.divider)
    private val receiverView: TextView = itemView.findViewById(R.id.receiverView)
    private val titleView: TextView = itemView.findViewById(R.id.titleView)
    private val bodyView: TextView = itemView.findViewById(R.id.bodyView)
    private val dateView: TextView = itemView.findViewById(R.id.dateView)
    /**
     * Kept internal so ClickBinding can attach the thread listener to this view.
     */
    internal val countView: TextView = itemView.findViewById(R.id.countView)

    override fun bindView(item: EmailItem, payloads: List<Any>) {
      icon.setImageResource(if (item.task.email.mailbox == Mailbox.SENT) R.drawable.ic_sent else R.drawable.ic_inbox)
      dateView.text = item.task.email.deliveredAt.formatDateTime(itemView.context)
      senderView.text = item.sender
      receiverView.text = item.receiver
      titleView.text = item.title
      bodyView.text = item.body
      // Hides whitespace-only previews. For example, content "\n" becomes " " in create, which is
      // non-empty there but blank here.
      bodyView.isVisible = item.body.isNotBlank()
      // Calling this from bindView starts the count collection for every newly bound item, not
      // only on attach.
      onItemAttached(item)
    }

    override fun onItemAttached(item: EmailItem) {
      collectSafely(item.task.stateFlow, "thread") { threadData ->
        countView.isVisible = threadData.messagesCount > 0
        countView.text = "${threadData.messagesCount} ${countView.context.resources.getQuantityString(R.plurals.messages_count_plural, threadData.messagesCount)}"
        countView.setTextColorRes(if (threadData.unreadMessagesCount > 0) R.color.accentColor else R.color.mutedColor)
        // The start slot always holds the accent-tinted count drawable. The end slot shows the
        // unread drawable only while unread messages exist.
        countView.setCompoundDrawablesRelativeWithIntrinsicBounds(
          R.drawable.count_drawable.getTintedDrawable(countView.context, R.color.accentColor),
          null,
          if (threadData.unreadMessagesCount > 0)
            R.drawable.unread_drawable.getTintedDrawable(countView.context)
          else
            null,
          null
        )
      }
    }
  }

  companion object {
    fun createAdapter(
      openEmail: (emailId: Long) -> Unit,
      openEmailActions: (item: EmailItem) -> Unit,
      openThread: (threadId: Long, chatId: Long) -> Unit,
    ): CustomEventHook<DecoratedItem<*>> = ClickBinding(
      openEmail = openEmail,
      openEmailActions = openEmailActions,
      openThread = openThread,
    )

    /**
     * Only real text gets highlighted with the query. The no_title and no_body placeholders are
     * shown as plain strings.
     */
    fun create(context: Context, task: EmailTask, query: String): EmailItem {
      val email = task.email

      val sender = email.from.highlightText(context, query)
      val receiver = email.to.highlightText(context, query)

      // A null or empty title both fall back to the no_title string.
      val title = if (email.title.isNullOrEmpty()) {
        context.getString(R.string.no_title)
      } else {
        email.title?.highlightText(context, query) ?: ""
      }

      // Line breaks are flattened so the preview stays on one line.
      val body = if (email.content.isNotEmpty()) {
        email.content.replace("\n", " ").highlightText(context, query)
      } else {
        context.getString(R.string.no_body)
      }

      return EmailItem(
        task = task,
        sender = sender,
        receiver = receiver,
        title = title,
        body = body,
      )
    }
  }
}
