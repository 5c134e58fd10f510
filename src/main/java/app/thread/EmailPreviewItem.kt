/*
 * Presents one EmailPreview as a feed item. The icon and recipient depend on whether the preview
 * is in the sent mailbox, and the body is flattened to one line for display. The read flag is a
 * mutable state flow seeded from the preview.
 */
package app.thread

import android.content.Context
import com.belbero.model.AbstractGlideImage
import com.belbero.model.ResourcePlaceholderGlideImage
import com.belbero.model.email.EmailPreview
import com.belbero.model.email.Mailbox
import com.belbero.model.user.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import app.di7.Drawables
import vi.FeedItem

class EmailPreviewItem(val emailPreview: EmailPreview) : FeedItem {

    override val avatar: Flow<AbstractGlideImage> = flowOf(
        ResourcePlaceholderGlideImage(
            "",
            if (emailPreview.mailbox == Mailbox.SENT) {
                Drawables.emailSent
            } else {
                Drawables.emailDefault
            }
        )
    )

    val read: MutableStateFlow<Boolean> = MutableStateFlow(emailPreview.read)

    override val badge: Flow<Int?> = flowOf(Drawables.emailBadge)

    override val users: MutableStateFlow<List<User>> = MutableStateFlow(emptyList())

    /**
     * Sent mail shows the to field; received mail shows the sender's display name, or the sender
     * address when there is none. Reading isOutgoing here works because it is a computed getter.
     */
    override val recipientName: Flow<String> = flowOf(
        if (isOutgoing) {
            emailPreview.to
        } else {
            emailPreview.fromName ?: emailPreview.from
        }
    )

    override val participants: List<Long> = listOf(emailPreview.userId ?: -1L)

    override val title: String
        get() = emailPreview.title ?: ""

    override val isOutgoing: Boolean
        get() = emailPreview.mailbox == Mailbox.SENT

    // Content collapsed onto a single line.
    override val content: String
        get() = emailPreview.content.lines().joinToString(" ").trim()

    override fun buildDescription(context: Context): String {
        return ""
    }

    private val emailId: Long = emailPreview.id
}
