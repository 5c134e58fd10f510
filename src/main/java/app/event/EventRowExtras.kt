package app.event

import com.belbero.model.user.User
import kotlinx.coroutines.flow.Flow

/**
 * An event whose users on the other side the event row (app.messenger.MessageEventItem) shows:
 * the first one by name, all of them as avatars. vi.CallParticipants gives them for calls.
 */
interface ParticipantExtras {
    fun participantFlow(): Flow<User>

    fun participantsFlow(): Flow<List<User>>
}

/**
 * An event whose title the event row shows highlighted when it came in (a missed call, see
 * vi.CallStatus).
 */
interface TitleExtras {
    fun isHighlighted(): Boolean
}

/**
 * An event whose delivery status icon the event row shows while it is still pending.
 */
interface StatusExtras {
    fun isPending(): Boolean
}
