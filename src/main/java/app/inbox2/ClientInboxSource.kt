package app.inbox2

import com.belbero.model.inbox.InboxContact
import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import kotlinx.coroutines.flow.Flow

/**
 * Read-only view of one client's inbox: its ids, tags and change streams.
 */
interface ClientInboxSource {
    fun getClientId(): Long
    fun getUserId(): Long
    fun getContactIds(): List<Long>
    fun getTags(): List<Tag>
    fun getContactsFlow(): Flow<List<InboxContact>>
    fun getUserFlow(): Flow<User>
}
