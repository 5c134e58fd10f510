package vi

import com.belbero.model.user.User
import kotlinx.coroutines.flow.Flow

/**
 * The users on the other side of a call.
 */
interface CallParticipants {
    val remoteUser: Flow<User>
    val remoteUsers: Flow<List<User>>
}
