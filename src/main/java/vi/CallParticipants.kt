package vi

import app.event.ParticipantExtras
import com.belbero.model.user.User
import kotlinx.coroutines.flow.Flow

/**
 * The users on the other side of a call.
 */
interface CallParticipants : ParticipantExtras {
    val remoteUser: Flow<User>
    val remoteUsers: Flow<List<User>>

    override fun participantFlow() = remoteUser
    override fun participantsFlow() = remoteUsers
}
