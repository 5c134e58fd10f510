package app.event

import com.belbero.model.user.User
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The extras a bridge handler loads for an event message (a call, an e-mail, an external
 * message): the users taking part, filled in once they are loaded.
 */
interface ItemExtras {

    /**
     * Loaded users; only those listed in [userIds] are kept.
     */
    val users: MutableStateFlow<List<User>>

    /**
     * Ids of the users taking part; -1 stands for an unknown user and is never looked up.
     */
    val userIds: List<Long>
}
