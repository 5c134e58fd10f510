/*
 * Builds and shows one row of the activity feed. create turns a Feed into display-ready values: it
 * converts the HTML body, adds the sender and file and image counts for message feeds, colours the
 * first search match, and derives a FeedKey for the subject. The item keeps these precomputed
 * values, so Holder.bindView only copies them into views and starts collecting the online flow.
 * Equality and hashing use the text of body, source and subject key, while the id comes from the
 * feed id.
 */
package app.feed.item

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.res.R
import app.ui.DateFormatter
import app.ui.ContextUtils.hashOf
import app.ui.htmlToSpanned
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.model.Chat
import co.quateto.core.model.Feed
import co.quateto.core.model.FeedKind
import co.quateto.core.model.Task
import com.belbero.model.GlideImage
import com.belbero.model.contact.Client
import co.quateto.core.ui.view.avatar.AvatarImageView
import android.widget.TextView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import scroll.hint.LabelProvider

class FeedItem(
    val feed: Feed<*>,
    val subjectKey: FeedKey?,
    private val body: CharSequence,
    private val source: CharSequence,
    private val date: CharSequence,
    private val image: GlideImage?,
    private val drawable: Drawable?,
    onlineProvider: OnlineProvider
) : DecoratedItem<FeedItem.Holder>(), LabelProvider {

    // Only message feeds show the sender's online state
    private val online: Flow<Boolean> = if (feed.kind != FeedKind.MESSAGES) {
        // This flow completes without emitting, so the collector never touches the avatar's online
        // state for these feeds.
        emptyFlow()
    } else {
        onlineProvider.isOnline(feed.user.id)
    }

    override val type: Int
        get() = R.id.feedItem

    override val layoutRes: Int
        get() = R.layout.item_feed

    /**
     * Comparing string forms ignores spans such as the search highlight, and date, image and feed
     * are not compared.
     */
    override fun equals(other: Any?) = when {
        other === this -> true
        other is FeedItem -> other.body.toString() == body.toString()
                && other.source.toString() == source.toString()
                && other.subjectKey.toString() == subjectKey.toString()
        else -> false
    }

    /**
     * Hashes the same three string forms that equals compares, so equal items always hash alike.
     */
    override fun hashCode() = hashOf(
        body.toString(), source.toString(),
        subjectKey.toString()
    )

    override fun generateId() = feed.id

    override fun getViewHolder(v: View) = Holder(v)

    override fun resolveLabel(context: Context) = DateFormatter.formatDate(feed.createdAt, context)

    /**
     * Two items are on the same day when their year and day-of-year both match, so the same
     * calendar date in different years does not count.
     */
    fun isSameDay(other: FeedItem) =
        feed.createdAt.year == other.feed.createdAt.year
                && feed.createdAt.dayOfYear == other.feed.createdAt.dayOfYear

    class Holder(containerView: View) : CoroutineViewHolder<FeedItem>(containerView) {
        private val feedAvatar = containerView.findViewById<AvatarImageView>(R.id.feedAvatar)
        private val feedBody = containerView.findViewById<TextView>(R.id.feedBody)
        private val feedChat = containerView.findViewById<TextView>(R.id.feedChat)
        private val feedDate = containerView.findViewById<TextView>(R.id.feedDate)

        /**
         * This is called at the end of every bind, so the avatar follows the online flow of the
         * item just bound.
         */
        fun bindFlows(item: FeedItem) {
            collectSafely(item.online, "online") { online ->
                feedAvatar.online = online
            }
        }

        override fun bindView(item: FeedItem, payloads: List<Any>) {
            feedAvatar.avatar = item.image

            feedAvatar.icon = item.drawable

            feedBody.text = item.body

            feedChat.text = item.source

            // Making the view invisible rather than gone keeps its layout space when the source is
            // empty.
            feedChat.isInvisible = item.source.isEmpty()

            feedDate.text = item.date

            bindFlows(item)
        }
    }

    companion object {
        fun create(
            context: Context,
            feed: Feed<*>,
            query: String?,
            onlineProvider: OnlineProvider
        ): FeedItem {
            var body: CharSequence = feed.body.htmlToSpanned()

            if (feed.kind == FeedKind.MESSAGES) {
                // Each count is preceded by a space, so details is empty when there are no files
                // and no images.
                val details = buildString {
                    if (feed.filesCount > 0) {
                        append(" ")
                        val filesCount = context.getString(
                            R.string.count_format, feed.filesCount,
                            context.resources.getQuantityString(R.plurals.files, feed.filesCount)
                        )
                        append(filesCount)
                    }
                    if (feed.imagesCount > 0) {
                        append(" ")
                        val imagesCount = context.getString(
                            R.string.count_format, feed.imagesCount,
                            context.resources.getQuantityString(R.plurals.images, feed.imagesCount)
                        )
                        append(imagesCount)
                    }
                }
                // getString formats into a String, so from here on the message body carries no
                // spans from the HTML conversion.
                body = context.getString(
                    R.string.feed_message_format, feed.user.displayName,
                    details, body
                )
            }

            // Highlight the first case-insensitive match of the search query
            val searchStart = query?.let { body.indexOf(it, ignoreCase = true) } ?: -1
            // An empty query would match at index 0, which the isNotEmpty check rules out. For
            // example, body "Hello World" with query "world" gives a searchStart of 6 and a
            // searchEnd of 11.
            if (query != null && query.isNotEmpty() && searchStart != -1) {
                val searchEnd = searchStart + query.length
                val spannable: Spannable = SpannableString(body)
                // range.last is passed as the exclusive span end, so for 6..11 the colour covers
                // characters 6 to 10, which is exactly the query.
                val range = IntRange(searchStart, searchEnd)
                val color = ContextCompat.getColor(context, R.color.search_highlight)
                spannable.setSpan(
                    ForegroundColorSpan(color), range.first, range.last,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                body = spannable
            }

            // The order of these cases matters: a Client subject or any phone number is checked
            // first, so a Chat with a phone number becomes a PhoneKey, and a non-Client subject
            // gets a client id of -1.
            val subjectKey = when {
                (feed.subject is Client) || (feed.properties?.phoneNumber != null) ->
                    FeedKey.PhoneKey((feed.subject as? Client)?.id ?: -1L, feed.properties?.phoneNumber.orEmpty())
                feed.subject is Chat -> FeedKey.ChatKey(feed.subject.id)
                // A task without a chat gets a chatId of -1.
                feed.subject is Task -> FeedKey.TaskKey(feed.subject.id,
                    feed.subject.chatId ?: -1L)
                else -> null
            }

            val source = feed.sourceName.orEmpty()
            val date = DateFormatter.formatRelative(feed.createdAt, context)
            // Message feeds show the sender's avatar and other kinds show their kind icon, so at
            // most one of image and drawable is set.
            val image = if (feed.kind == FeedKind.MESSAGES) feed.user.glideImage() else null
            val drawable = if (feed.kind != FeedKind.MESSAGES) {
                feed.kind.iconDrawable(context)
            } else null
            return FeedItem(feed, subjectKey, body, source, date, image, drawable, onlineProvider)
        }
    }
}
