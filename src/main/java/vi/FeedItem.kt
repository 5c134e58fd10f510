package vi

import android.content.Context
import app.event.ItemExtras
import com.belbero.model.AbstractGlideImage
import com.belbero.model.user.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A call or e-mail shown as a row of a chat feed: its avatar, badge, the other side's name, the
 * users taking part and a one-line description.
 */
interface FeedItem : ItemExtras {
    val avatar: Flow<AbstractGlideImage>
    val badge: Flow<Int?>

    /**
     * Loaded users; the row picks those listed in [participants].
     */
    override val users: MutableStateFlow<List<User>>
    val recipientName: Flow<String>
    val participants: List<Long>

    /**
     * The users to load for the row are its [participants].
     */
    override val userIds: List<Long>
        get() = participants

    val title: String
    val content: String
    val isOutgoing: Boolean

    fun buildDescription(context: Context): String
}
