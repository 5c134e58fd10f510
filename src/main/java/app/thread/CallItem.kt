/*
 * Wraps one Call so it can serve as a feed entry, call details, status, participant source and
 * thread task. Avatar, badge and recipient name are fixed once as single-value flows. The users
 * state flow starts empty, and the nested wrappers filter it against call.participants to produce
 * remoteUser and remoteUsers. Thread state is a single MutableStateFlow seeded from the call's
 * thread id.
 */
package app.thread

import android.content.Context
import com.belbero.model.AbstractGlideImage
import com.belbero.model.ResourcePlaceholderGlideImage
import com.belbero.model.call.Call
import com.belbero.model.call.CallDirection
import com.belbero.model.user.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import app.di7.Drawables
import app.di7.Strings
import app.ui4.formatDuration
import app.calls2.CallItem as ThreadTask
import vi.CallDetails
import vi.CallParticipants
import vi.CallStatus
import vi.FeedItem

class CallItem(val call: Call) : FeedItem, CallDetails, CallStatus,
    CallParticipants, ThreadTask {

    /**
     * Starts empty, so remote users appear only after a list containing ids from call.participants
     * is pushed here.
     */
    override val users: MutableStateFlow<List<User>> = MutableStateFlow(emptyList())

    /**
     * The icon is chosen from the call direction; any direction other than incoming or outgoing
     * gets the default drawable.
     */
    override val avatar: Flow<AbstractGlideImage> = flowOf(
        ResourcePlaceholderGlideImage(
            "",
            when (call.direction) {
                CallDirection.INCOMING -> Drawables.callIncoming
                CallDirection.OUTGOING -> Drawables.callOutgoing
                else -> Drawables.callDefault
            }
        )
    )

    /**
     * When both are set, the phone number is shown in preference to the client's full name.
     */
    override val recipientName: Flow<String> =
        flowOf(call.phoneNumber ?: call.client?.fullName ?: "")

    /**
     * Incoming calls get a flow that completes without emitting; every other direction gets the
     * first matching participant from users.
     */
    override val remoteUser: Flow<User> =
        if (call.direction == CallDirection.INCOMING) emptyFlow() else FirstParticipantFlow(
            this.users,
            this
        )

    override val badge: Flow<Int?> = flowOf(Drawables.callBadge)

    /**
     * Taken from the call's messageId, not from call.id.
     */
    override val id: Long
        get() = call.messageId

    override val participants: List<Long>
        get() = call.participants

    override val isSpam: Boolean
        get() = call.spam ?: false

    override val isOutgoing: Boolean
        get() = call.direction == CallDirection.OUTGOING

    override val title: String
        get() = ""

    override val content: String
        get() = ""

    /**
     * The opposite of remoteUser: outgoing calls get an empty flow, and all others get the
     * filtered participant list.
     */
    override val remoteUsers: Flow<List<User>> =
        if (call.direction == CallDirection.OUTGOING) emptyFlow() else ParticipantsFlow(
            this.users,
            this
        )

    /**
     * An active call takes precedence over a missed one, and the duration is shown only when
     * neither applies.
     */
    override fun buildDescription(context: Context): String {
        val sb = StringBuilder()
        sb.append(
            when {
                call.active -> context.getString(Strings.callActive)
                call.missed -> context.getString(
                    Strings.callMissedWaitTime,
                    call.waitTime.formatDuration(
                        context
                    )
                )
                else -> call.duration.formatDuration(context)
            }
        )
        // For a missed call on a virtual phone, the result is the missed-with-wait-time text, then
        // ", " and the name.
        call.virtualPhoneName?.let { virtualPhoneName ->
            sb.append(", ").append(virtualPhoneName)
        }
        return sb.toString()
    }

    // Emits only the users that take part in this call.
    class ParticipantsFlow(
        val f: Flow<List<User>>,
        private val callItem: CallItem
    ) : Flow<List<User>> {
        override suspend fun collect(collector: FlowCollector<List<User>>) {
            f.collect(ParticipantsFilter(collector, callItem))
        }

        internal class ParticipantsFilter(
            val f: FlowCollector<List<User>>,
            private val callItem: CallItem
        ) : FlowCollector<List<User>> {
            /**
             * Membership is checked against call.participants on every emission, so a list with no
             * participants gives an empty list rather than no emission.
             */
            override suspend fun emit(value: List<User>) {
                val result = ArrayList<User>()
                for (e in value) {
                    if (callItem.call.participants.contains(e.id)) {
                        result.add(e)
                    }
                }
                f.emit(result)
            }
        }
    }

    // Emits the first user taking part in this call, skipping lists without one.
    class FirstParticipantFlow(
        val f: Flow<List<User>>,
        private val callItem: CallItem
    ) : Flow<User> {
        override suspend fun collect(collector: FlowCollector<User>) {
            f.collect(FirstParticipantFilter(collector, callItem))
        }

        internal class FirstParticipantFilter(
            val f: FlowCollector<User>,
            private val callItem: CallItem
        ) : FlowCollector<List<User>> {
            /**
             * At most one user is emitted per list, in list order. For example, with participants
             * [5, 7] and users 3, 7, 5, it emits user 7. A list with no participant emits nothing.
             */
            override suspend fun emit(value: List<User>) {
                for (e in value) {
                    if (callItem.call.participants.contains(e.id)) {
                        f.emit(e)
                        return
                    }
                }
            }
        }
    }

    private val callId: Long = call.id

    private val threadData: MutableStateFlow<ThreadTaskData> =
        MutableStateFlow(ThreadTaskData(threadId = call.threadId ?: -1L))

    /**
     * Returns the same MutableStateFlow each time, so updates made through it reach every
     * collector.
     */
    override val stateFlow: MutableStateFlow<ThreadTaskData>
        get() = threadData

    override val isMissed: Boolean
        get() = call.missed
}
