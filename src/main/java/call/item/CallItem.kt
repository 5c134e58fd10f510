/*
 * Builds and renders a list of call rows grouped by the calendar day they were created, with a
 * date header opening each day. buildListItems buckets the calls by date, formats each row's title
 * and subtitle with the search term highlighted, and decorates the last row of each day.
 * Holder.bindView sets the static text and then calls onItemAttached, which subscribes to the
 * item's tint, avatar, participant and thread-state flows. unbindView resets the views for reuse.
 * ClickBinder sends row taps to openActions and thread-label taps to openThread with the thread
 * and chat ids.
 */
package call.item

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.quateto.core.ui.view.avatar.AvatarsImageView
import com.belbero.model.call.Call
import com.belbero.model.call.CallDirection
import app.di7.AppHelper
import app.di7.ColorIds
import app.di7.DrawableIds
import app.di7.PluralIds
import app.di7.Strings
import app.di7.ViewIds
import app.feed.item.HeaderItem
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.thread.CallItem as ThreadCallItem
import app.ui.DateFormatter
import app.ui.TextUtils
import app.ui.getTintedDrawable
import app.ui.hashCodeOf
import app.ui4.formatDuration
import app.ui4.setTextColorRes
import app.ui4.toItem
import kotlinx.coroutines.flow.MutableStateFlow
import com.mikepenz.fastadapter.listeners.CustomEventHook
import org.joda.time.LocalDate
import scroll.hint.LabelProvider

internal class CallItem(
    val task: ThreadCallItem,
    private val interlocutor: CharSequence,
    private val description: CharSequence,
) : DecoratedItem<CallItem.Holder>(), LabelProvider {

    companion object {
        fun buildListItems(
            calls: List<ThreadCallItem>,
            context: Context,
            highlightedTerm: String?,
        ): List<DecoratedItem<*>> {
            // A LinkedHashMap keeps days in the order they first appear in calls, and a day's
            // calls need not be adjacent. For input days A, B, A the result is group A with two
            // calls, then group B with one.
            val dateStart = LinkedHashMap<LocalDate, MutableList<ThreadCallItem>>()
            for (item in calls) {
                // The key drops the time of day, so calls at 09:00 and 23:59 on the same date
                // share one bucket.
                val dateStartOfDay = item.call.createdAt.toLocalDate()
                val bucket = dateStart.getOrPut(dateStartOfDay) { mutableListOf() }
                bucket += item
            }

            val combined = arrayListOf<DecoratedItem<*>>()
            for ((dateStartOfDay, timeInstants) in dateStart) {
                val items = arrayListOf<DecoratedItem<*>>()
                val header = HeaderItem(DateFormatter.formatDate(dateStartOfDay.toDateTimeAtStartOfDay(), context))
                // The header with a top shadow is added before the day's calls, so items is never
                // empty when the loop below finishes.
                items += header.topShadow()

                for (calItem in timeInstants) {
                    val title = formatContactName(calItem.call, context, highlightedTerm)
                    val desc = formatSubtitle(calItem.call, context, highlightedTerm)
                    items += CallItem(
                        calItem,
                        title,
                        desc,
                    ).withSelectable().setLeftOffset(72)
                }

                // The last entry of each day closes the group.
                val lastCallId = items.lastOrNull()
                // Because the header is always present, lastOrNull is never null here. For a day
                // with calls it is the last call row, which loses its divider and gains a bottom
                // shadow plus 8 of bottom offset before the next header.
                lastCallId
                    ?.setDivider(false)
                    ?.bottomShadow(true)
                    ?.setBottomOffset(8)

                combined += items
            }

            return combined
        }

        private fun formatSubtitle(
            call: Call,
            context: Context,
            highlightedTerm: String?,
        ): CharSequence {
            // The branches are checked in order, so a call flagged both active and missed shows
            // the active text. Only non-active missed calls show the wait time, and every other
            // call shows its duration.
            val status = when {
                call.active -> context.getString(Strings.callActive)
                call.missed -> context.getString(Strings.callMissedWaitTime, call.waitTime.formatDuration(context))
                else -> call.duration.formatDuration(context)
            }

            val raw2 = buildString {
                append(status)
                // The virtual phone name wins over the number. A bare number gets a +7 prefix, so
                // a number of 9001234567 gives "<status>, +79001234567". If both are null, only
                // the status is kept.
                val number = call.virtualPhoneName ?: call.virtualPhoneNumber?.let { "+7$it" }
                number?.let { append(", ").append(it) }
            }
            // Highlighting is applied to the whole combined string, which includes the status and
            // the number parts.
            return TextUtils.highlightText(raw2, context, highlightedTerm)
        }

        /**
         * Returns the hook to register with the adapter. The two callbacks are only invoked from
         * the click listeners below.
         */
        fun createClickBinder(
            openActions: (CallItem) -> Unit,
            openThread: (Long, Long) -> Unit,
        ): CustomEventHook<DecoratedItem<*>> = ClickBinder(
            openActions,
            openThread,
        )

        private fun formatContactName(
            call: Call,
            context: Context,
            highlightedTerm: String?,
        ): CharSequence {
            // Falls back from the client's full name to the phone number, then to an empty string,
            // so a call with neither still gets a title.
            val raw2 = call.client?.fullName ?: call.phoneNumber ?: ""
            return TextUtils.highlightText(raw2, context, highlightedTerm)
        }

        private class ClickBinder(
            private val openActions: (CallItem) -> Unit,
            private val openThread: (Long, Long) -> Unit,
        ) : CustomEventHook<DecoratedItem<*>>() {

            /**
             * Uses an exact class comparison rather than an is-check, so only Holder itself, not a
             * subclass, gets listeners. Every other view holder returns null and gets no events.
             */
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? = when {
                viewHolder.javaClass == Holder::class.java -> viewHolder.itemView
                else -> null
            }

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                // This cast relies on onBind returning a view only for holders of exactly the
                // Holder class.
                val holder = viewHolder as Holder
                holder.itemView.setOnClickListener(OpenActionListener(holder, openActions))
                holder.threadLabel.setOnClickListener(OpenThreadListener(holder, openThread))
            }

            private class OpenActionListener(
                private val holder: Holder,
                private val openActions: (CallItem) -> Unit,
            ) : View.OnClickListener {

                override fun onClick(v: View) {
                    // The listener keeps the holder, not an item. The bound item is looked up at
                    // click time, so a recycled holder opens its current call, and a click with
                    // nothing bound is ignored.
                    holder.toItem()?.let(openActions)
                }
            }

            private class OpenThreadListener(
                private val holder: Holder,
                private val openThread: (Long, Long) -> Unit,
            ) : View.OnClickListener {

                override fun onClick(v: View) {
                    val item = holder.toItem() ?: return
                    // Reads the state flow's current value at click time, so the ids reflect the
                    // latest thread state rather than the state at bind time.
                    val threadState = item.task.stateFlow.value
                    openThread(
                        threadState.threadId,
                        threadState.chatId,
                    )
                }
            }
        }
    }

    override val type: Int
        get() = ViewIds.callItem

    override val layoutRes: Int
        get() = AppHelper.itemCall

    /**
     * Each item starts with a null tint. When the holder collects it, null clears any background
     * tint left from a previous item.
     */
    private val tintFlow = MutableStateFlow<ColorStateList?>(null)

    override fun generateId(): Long {
        // The call id becomes the adapter id, so two items wrapping the same call are treated as
        // the same row.
        return task.call.id
    }

    override fun getViewHolder(v: View): Holder {
        return Holder(v)
    }

    /**
     * Equality also requires the base class's hasSameContent. hashCode uses only the three fields,
     * which stays consistent because equal items always have equal fields.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            other === this -> true
            other !is CallItem -> false

            else -> {
                other.task == task
                        && other.interlocutor == interlocutor
                        && other.description == description
                        && hasSameContent(other)
            }
        }
    }

    override fun hashCode() = hashCodeOf(task, interlocutor, description)

    /**
     * Gives the scroll hint a label from the call's creation date.
     */
    override fun resolveLabel(context: Context): String = DateFormatter.formatDate(task.call.createdAt, context)

    internal class Holder(itemView: View) : CoroutineViewHolder<CallItem>(itemView) {
        private val thumbnailView = itemView.findViewById<ImageView>(ViewIds.callAvatar)
        private val spamIcon = itemView.findViewById<ImageView>(ViewIds.callSpam)
        private val interlocutorView = itemView.findViewById<TextView>(ViewIds.callInterlocutor)
        private val interlocutorIconView = itemView.findViewById<View>(ViewIds.callInterlocutorIcon)
        private val titleText = itemView.findViewById<TextView>(ViewIds.callTitle)
        private val timeText = itemView.findViewById<TextView>(ViewIds.callTime)
        private val descriptionText = itemView.findViewById<TextView>(ViewIds.callDescription)
        private val participantListView = itemView.findViewById<AvatarsImageView>(ViewIds.participantList)
        val threadLabel = itemView.findViewById<TextView>(ViewIds.threadLabel)

        private fun statusColor(call: Call, context: Context): Int {
            // Only a missed incoming call gets the missed colour. A missed outgoing call keeps the
            // default text colour.
            val id = if (call.missed && call.direction == CallDirection.INCOMING) ColorIds.missed else ColorIds.textDefault
            return ContextCompat.getColor(context, id)
        }

        // Each stream is collected under its own tag. The view updates happen as values arrive,
        // after bindView has already set the static text.
        override fun onItemAttached(item: CallItem) {
            collectSafely(item.tintFlow, "highlight") { tint ->
                itemView.backgroundTintList = tint
            }

            collectSafely(item.task.avatar, "avatar") { avatar ->
                thumbnailView.setImageDrawable(avatar.placeholder(itemView.context))
            }

            collectSafely(item.task.remoteUsers, "incomingParticipants") { users ->
                participantListView.setImages(users.map { it.glideImage() })
                // The avatar strip is hidden when there are no remote users, but setImages is
                // still called with the empty list.
                participantListView.visibility = if (users.isEmpty()) GONE else VISIBLE
            }

            collectSafely(item.task.remoteUser, "outgoingParticipant") { user ->
                val directionLabelPx = interlocutorView
                directionLabelPx.visibility = VISIBLE
                interlocutorIconView.visibility = VISIBLE

                // For an empty display name, a placeholder background is shown instead of text.
                // The text is not set in that branch, so it stays as unbindView left it.
                if (user.displayName().isEmpty()) {
                    directionLabelPx.setBackgroundResource(DrawableIds.namePlaceholder)
                } else {
                    directionLabelPx.background = null
                    directionLabelPx.text = user.displayName()
                }
            }

            collectSafely(item.task.stateFlow, "thread") { state ->
                val threadLabel = threadLabel
                // The label is hidden at zero messages but still filled in. For example, 3
                // messages with 1 unread gives the text "3" plus the plural word, in the accent
                // colour, with an unread dot.
                threadLabel.visibility = if (state.messagesCount > 0) VISIBLE else GONE
                threadLabel.text = buildString {
                    append(state.messagesCount)
                    append(' ')
                    append(threadLabel.context.resources.getQuantityString(PluralIds.messages, state.messagesCount))
                }
                threadLabel.setTextColorRes(if (state.unreadMessagesCount > 0) ColorIds.accent else ColorIds.textDefault)
                val forwardDrawable =
                    DrawableIds.threadIcon.getTintedDrawable(threadLabel.context, ColorIds.accent)
                val endDrawable = if (state.unreadMessagesCount > 0) {
                    DrawableIds.unreadDot.getTintedDrawable(threadLabel.context)
                } else {
                    null
                }
                // The relative start slot always holds the accent-tinted thread icon. The end slot
                // holds the unread dot only when unread messages exist.
                threadLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    forwardDrawable,
                    null,
                    endDrawable,
                    null,
                )
            }
        }

        override fun bindView(item: CallItem, payloads: List<Any>) {
            val context = itemView.context
            val call = item.task.call

            titleText.text = item.interlocutor
            titleText.setTextColor(statusColor(call, context))
            descriptionText.text = item.description
            timeText.text = DateFormatter.formatDateTime(call.createdAt, context)
            spamIcon.visibility = if (call.spam == true) VISIBLE else GONE

            // bindView starts the flow subscriptions itself, so every bind restarts collection for
            // the new item.
            onItemAttached(item)
        }

        override fun unbindView(item: CallItem) {
            // Everything the flows may have shown is reset to empty or hidden. This stops a
            // recycled holder from briefly displaying the previous call's avatar, name or thread
            // label before the new item's flows emit.
            super.unbindView(item)

            thumbnailView.setImageDrawable(null)
            spamIcon.visibility = GONE
            interlocutorView.let {
                it.text = null
                it.background = null
                it.visibility = GONE
            }
            interlocutorIconView.visibility = GONE
            participantListView.visibility = GONE
            threadLabel.visibility = GONE
        }
    }
}
