/*
 * Keeps one Socket.IO connection for the signed-in profile. It opens a new socket when the profile
 * id changes and closes it when the id becomes -1. Messages named "activity", "updatechat" and
 * "device_history" are parsed with Gson into NotificationEvent lists. Each batch is acknowledged
 * with "device_receipt", passed to mainSocketHandler and then fanned out to the registered
 * listeners. roomsByChat holds the device room under key -1 plus the subscribed chat rooms, and
 * DeviceListener subscribes to all of them again on each connect and reconnect.
 */
package app.route

import app.config.AppSettings
import app.coroutines.collectIn
import app.coroutines.launchLocked
import co.quateto.core.api.socket.SocketDeviceExpiredException
import co.quateto.core.api.socket.SocketEventProcessingException
import co.quateto.core.misc.CounterProvider
import co.quateto.core.model.NotificationEvent
import co.quateto.core.model.UserTypingEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belbero.model.bootstrap.Profile
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import androidx.collection.ArrayMap
import androidx.collection.ArraySet
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import okhttp3.OkHttpClient
import timber.log.Timber

/**
 * Socket creation, closing, event batches and changes to the listener list all go through
 * connectMutex, while receipts go through handleMutex.
 */
class SocketClient(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val preferencesManager: AppSettings,
    private val gson: Gson,
    private val counterProvider: CounterProvider,
    private val mainSocketHandler: SocketHandler,
) {
    /**
     * Root job for scope. As a SupervisorJob, a failing child does not cancel its siblings or the
     * profile collector.
     */
    private val supervisorJob = SupervisorJob()
    /**
     * Jobs launched on this context are the ones closeSocket cancels; the profile collector,
     * launched on scope itself, outlives a close so that the next sign-in opens a socket again.
     */
    private val ioContext = SupervisorJob(supervisorJob)
    /**
     * Uncaught exceptions from coroutines on this scope are logged by the handler instead of being
     * rethrown.
     */
    private val scope = CoroutineScope(
        Dispatchers.Default.plus(supervisorJob).plus(CoroutineExceptionHandler { _, exception ->
            Timber.e(exception)
        })
    )

    /**
     * Sent in the connection query, in receipts and in device_subscription. closeSocket replaces
     * it, so each session after a sign-out uses a fresh id.
     */
    private var deviceId = UUID.randomUUID().toString()

    /**
     * Null while no socket exists or one is being built. Callers wait with
     * filterNotNull().first(), so their emits are delayed until a socket is published.
     */
    private val socketFlow = MutableStateFlow<Socket?>(null)
    /**
     * Copy-on-write, so the forEach in launchHandleEvents is not disturbed when listen, select or
     * a cancelled listener changes the list.
     */
    private val listeners: MutableList<suspend (NotificationEvent) -> Unit> = CopyOnWriteArrayList()

    private val connectMutex = Mutex()
    /**
     * Event ids still waiting for a receipt. They build up across batches until an ack clears
     * them, so an unacknowledged batch is resent with the next one.
     */
    private val confirmedIds = ArraySet<String>()
    private val handleMutex = Mutex()
    /**
     * Access is always synchronized on the map itself because socket callback threads and
     * coroutines both read and write it.
     */
    private val roomsByChat = ArrayMap<Long, EntityRoute>()
    /**
     * Set to true on close and on connect. A disconnect or error sets it to false while a socket
     * exists.
     */
    val connectedState = MutableStateFlow(true)

    init {
        // Only id changes get through, so a new jwt or new workspace ids for the same profile do
        // not reopen the socket. Id -1 is treated as signed out.
        preferencesManager.profileService.data.distinctUntilChanged { old, new ->
            old.id == new.id
        }.collectIn(scope) { profile ->
            if (profile.id == -1L) closeSocket()
            else launchCreateSocket(profile)
        }
    }

    companion object

    private fun launchConfirmEvents(events: List<NotificationEvent>): Job {
        return scope.launchLocked(handleMutex, ioContext) {
            confirmedIds.addAll(events.mapNotNull { it.id })
            // Suspends until a socket is published, so confirmation can start before the
            // connection exists.
            val socket = socketFlow.filterNotNull().first()
            val room = synchronized(roomsByChat) { roomsByChat[-1L] }
            if (confirmedIds.isNotEmpty() && room != null) {
                // If no ack arrives within 3 s the wait is dropped and the ids stay queued. For
                // example, if batch [a, b] is unacknowledged, the next batch [c] sends [a, b, c].
                withTimeoutOrNull(3000) {
                    suspendCancellableCoroutine<Boolean> { cont ->
                        socket.emit(
                            "device_receipt",
                            room.buildPath(),
                            deviceId,
                            JSONArray(confirmedIds),
                            Ack {
                                    Timber.tag("Socket-Receipt").i("Confirmed ${confirmedIds.joinToString()}")
                                    // Runs on the socket's callback thread when the server
                                    // acknowledges, and only then empties the pending set.
                                    confirmedIds.clear()
                                    cont.resume(true)
                            }
                        )
                    }
                }
            }
            // Logged whether or not a receipt was sent, for example when the device room is
            // missing after a close.
            Timber.tag("Socket-Confirmed").i("${events.size}")
        }
    }

    private fun launchCreateSocket(profile: Profile): Job {
        return scope.launchLocked(connectMutex) {
            // off() removes every handler before disconnecting, so the old socket's disconnect
            // cannot reach onDisconnect. Its chat rooms are dropped because they belonged to the
            // old session.
            socketFlow.value?.let { old ->
                old.off()
                old.disconnect()
                synchronized(roomsByChat) { roomsByChat.clear() }
            }
            // Cleared first so that waiting callers cannot pick up the old socket while the new
            // one is being built.
            socketFlow.value = null
            val options = IO.Options().apply {
                path = "/socket.io"
                query = "token=${profile.jwt}&workspace_ids=${profile.workspaceIds?.joinToString(",")}&device_id=$deviceId"
                transports = arrayOf("websocket")
                // forceNew makes the client build a new Manager instead of reusing one cached for
                // the same URL.
                forceNew = true
                reconnection = true
                callFactory = client
                webSocketFactory = client
            }
            // IO.socket only creates the socket. connect() is called after every handler is
            // attached, so no early event is missed.
            val socket = IO.socket(baseUrl, options)
            // The device's own notification room is kept under id -1
            synchronized(roomsByChat) { roomsByChat[-1L] = EntityRoute.forActivity(profile.id, profile.token) }
            // Connect and reconnect share one listener type and differ only in the isReconnect
            // flag sent to the server.
            socket.on(
                "connect",
                DeviceListener(socket, deviceId, roomsByChat, false, connectedState)
            )
            socket.on(
                "reconnect",
                DeviceListener(socket, deviceId, roomsByChat, true, connectedState)
            )
            socket.on("disconnect") { onDisconnect(it) }
            socket.on("error") { onError(it) }
            socket.on("activity") { onActivity(it) }
            socket.on("updatechat") { onChat(it) }
            socket.on("device_history") { onDeviceHistory(it) }
            socket.on("device_expired") { onDeviceExpired(it) }
            socket.on("device_debug") { onDeviceDebug(it) }
            socket.connect()
            // Publishing the socket resumes every coroutine suspended in filterNotNull().first().
            socketFlow.value = socket
        }
    }


    private fun onDisconnect(os: Array<Any?>) {
        // Evaluates to false while a socket exists. It is true only if the socket was already
        // cleared.
        connectedState.value = socketFlow.value == null
    }

    private fun onError(os: Array<Any?>) {
        connectedState.value = socketFlow.value == null
    }

    /**
     * Expiry is only logged. The socket and profile are left as they are.
     */
    private fun onDeviceExpired(os: Array<Any?>) {
        Timber.tag("Socket-DeviceExpired").d(SocketDeviceExpiredException())
    }

    private fun onDeviceDebug(os: Array<Any?>) {
        Timber.tag("Socket-Warnings").w(os.joinToString())
    }

    /**
     * The first argument must be the JSON text of one event. Parse errors are logged here and do
     * not propagate into the socket thread.
     */
    private fun onActivity(os: Array<Any?>) {
        Timber.tag("Socket-Activity").i(os.joinToString())
        runCatching {
            val event = gson.fromJson(os[0].toString(), NotificationEvent::class.java)
            Timber.tag("Socket-Parsed").i(event.id)
            launchHandleEvents(listOf(event))
        }.onFailure {
            Timber.e(SocketEventProcessingException(it))
        }
    }

    private fun onChat(os: Array<Any?>) {
        Timber.tag("Socket-Chat").i(os.joinToString())
        runCatching {
            val events = listOf(gson.fromJson(os[0].toString(), NotificationEvent::class.java))
            launchHandleEvents(events)
        }.onFailure {
            Timber.e(SocketEventProcessingException(it))
        }
    }

    /**
     * The first argument is a JSON array of events.
     */
    private fun onDeviceHistory(os: Array<Any?>) {
        runCatching {
            val type = object : TypeToken<List<NotificationEvent>>() {}.type
            val events = gson.fromJson<List<NotificationEvent>>(os[0].toString(), type)
            launchHandleEvents(events)
        }.onFailure {
            Timber.e(SocketEventProcessingException(it))
        }
        // Counters are reloaded even when parsing the history failed.
        counterProvider.loadCounters()
    }

    private fun launchHandleEvents(events: List<NotificationEvent>): Job {
        // Confirmation is launched before handling, so the receipt never waits for handlers. The
        // main handler runs first and in order for each event. Each listener then gets its own
        // coroutine limited to 10 s. An exception from the main handler is logged and the rest
        // of the batch is still handled.
        return scope.launchLocked(connectMutex, ioContext) {
            runCatching {
                launchConfirmEvents(events)
                Timber.tag("Socket-Confirmed").i("${events.size}")
                events.forEach { event ->
                    Timber.tag("Socket-Handling").i("$event")
                    runCatching { mainSocketHandler.handleSocketEvent(event) }.onFailure {
                        // Cancellation is rethrown so that closeSocket's cancelChildren stops the
                        // batch. Any other error skips only this event's main handling.
                        if (it is CancellationException) throw it
                        Timber.e(it)
                    }
                    Timber.tag("Socket-Handled-Main").i("$event")
                    listeners.forEach { listener ->
                        launch {
                            try {
                                withTimeout(10000) {
                                    try {
                                        listener.invoke(event)
                                    } catch (cancel: CancellationException) {
                                        // TimeoutCancellationException is a CancellationException,
                                        // so a listener that times out or is cancelled is removed
                                        // here and skipped for later events.
                                        listeners.remove(listener)
                                    }
                                }
                            } catch (e: TimeoutCancellationException) {
                                // Reached when the timeout surfaces outside the inner block. It is
                                // only logged.
                                Timber.e(e)
                            }
                        }
                    }
                    Timber.tag("Socket-Handled-All").i("$event")
                }
            }
        }
    }

    fun closeSocket(): Job {
        return scope.launchLocked(connectMutex) {
            connectedState.value = true
            // Stops receipts, batches and pending subscribe calls launched on ioContext, while the
            // profile collector on scope keeps running.
            ioContext.cancelChildren()
            socketFlow.value?.disconnect()
            socketFlow.value = null
            confirmedIds.clear()
            // Removing the device room makes a late DeviceListener call return early.
            synchronized(roomsByChat) { roomsByChat.clear() }
            Timber.tag("Socket-Connect").i("Closed $deviceId")
            // The next launchCreateSocket uses the new id.
            deviceId = UUID.randomUUID().toString()
        }
    }

    fun chatSubscribe(chatId: Long, token: String): Job {
        return scope.launch(ioContext) {
            // Suspends until a socket exists. The room is then stored so that DeviceListener
            // subscribes to it again after a reconnect.
            val socket = socketFlow.filterNotNull().first()
            val room = EntityRoute.forChat(chatId, token)
            socket.emit("subscribe", room.buildPath())
            synchronized(roomsByChat) { roomsByChat[room.id] = room }
        }
    }

    fun chatSubscribeAll(chats: Map<Long, String>): Job {
        return scope.launch(ioContext) {
            val socket = socketFlow.filterNotNull().first()
            // Rooms are subscribed and stored one at a time. An empty map still waits for a socket
            // and then does nothing.
            for ((id, token) in chats) {
                val room = EntityRoute.forChat(id, token)
                socket.emit("subscribe", room.buildPath())
                synchronized(roomsByChat) { roomsByChat[room.id] = room }
            }
        }
    }

    fun chatUnsubscribe(chatId: Long): Job {
        return scope.launch(ioContext) {
            // An unknown chat id returns at once without waiting for a socket.
            val room = synchronized(roomsByChat) { roomsByChat[chatId] } ?: return@launch
            val socket = socketFlow.filterNotNull().first()
            socket.emit("unsubscribe", room.buildPath())
            synchronized(roomsByChat) { roomsByChat.remove(chatId) }
        }
    }

    fun chatUnsubscribeAll(chats: List<Long>): Job {
        return scope.launch(ioContext) {
            val socket = socketFlow.filterNotNull().first()
            for (id in chats) {
                // Ids with no stored room are skipped. Only subscribed rooms are sent
                // "unsubscribe".
                val room = synchronized(roomsByChat) { roomsByChat[id] } ?: continue
                socket.emit("unsubscribe", room.buildPath())
                synchronized(roomsByChat) { roomsByChat.remove(id) }
            }
        }
    }

    fun emitTyping(chatId: Long, userId: Long, userName: String): Job {
        return scope.launch(ioContext) {
            // Nothing is sent for a chat that is not in roomsByChat. The event is turned into JSON
            // by Gson and then wrapped in a JSONObject.
            synchronized(roomsByChat) { roomsByChat[chatId] }?.let {
                val event = UserTypingEvent(it.buildPath(), userId, userName)
                val socket = socketFlow.filterNotNull().first()
                socket.emit("typing", JSONObject(gson.toJson(event)))
            }
        }
    }

    /**
     * The registration lasts until the given scope is cancelled.
     */
    fun listenOn(scope: CoroutineScope, block: suspend (NotificationEvent) -> Unit) {
        scope.launch {
            listen(block)
        }
    }

    /**
     * The block sees each event together with the deferred. Completing the deferred returns its
     * value, and the finally block removes the listener on completion, on failure or when the
     * caller is cancelled.
     */
    suspend fun <T> select(block: suspend (NotificationEvent, CompletableDeferred<T>) -> Unit): T {
        val deferred = CompletableDeferred<T>()
        val listener: suspend (NotificationEvent) -> Unit = { event ->
            block.invoke(event, deferred)
        }
        try {
            connectMutex.withLock {
                listeners.add(listener)
            }
            return deferred.await()
        } finally {
            connectMutex.withLock {
                listeners.remove(listener)
            }
        }
    }

    suspend fun listen(block: suspend (NotificationEvent) -> Unit) {
        // Never completed here, so the call suspends until its coroutine is cancelled, and then
        // finally removes the block.
        val deferred = CompletableDeferred<Unit>()
        try {
            connectMutex.withLock {
                listeners.add(block)
            }
            deferred.await()
        } finally {
            connectMutex.withLock {
                listeners.remove(block)
            }
        }
    }

    /**
     * Handles both connect and reconnect. It reads the shared roomsByChat map, not a copy.
     */
    private class DeviceListener(
        private val socket: Socket,
        private val deviceId: String,
        private val rooms: Map<Long, EntityRoute>,
        private val isReconnect: Boolean,
        private val isConnected: MutableStateFlow<Boolean>,
    ) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            // Without a device room, for example after closeSocket, it returns early and
            // connectedState stays as it was.
            val room = synchronized(rooms) { rooms[-1L] } ?: return
            isConnected.value = true
            socket.emit("device_subscription",
                room.buildPath(), deviceId, isReconnect,
                Ack { args ->
                        Timber.tag("Socket-Connect").i("Subscribed ${room.buildPath()} with ${args.joinToString()}")
                })
            // Re-subscribes every chat room. Key -1 is skipped because the device room goes
            // through device_subscription instead.
            synchronized(rooms) {
                rooms.entries
                    .filter { it.key != -1L }
                    .forEach { (_, chatOrUser) ->
                        socket.emit("subscribe", chatOrUser.buildPath())
                    }
            }
        }
    }
}
