/*
 * Stores a map from addon key to AddonStatus as JSON through the PrimaveraDataStore base class,
 * and exposes it as a shared flow. When defaultActive is non-empty, each map read from the
 * delegate passes through a collector that forces those keys to ACTIVE. The result is shared
 * eagerly with a replay of one, so first() returns the latest cached map. A second shared flow
 * turns each map into a calls/email activation pair. update(addon) writes one entry into a copy of
 * the current map.
 */
package app.datastore.addon

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore.PrimaveraDataStore
import com.belbero.model.addon.Addon
import com.belbero.model.addon.AddonStatus
import com.belbero.model.addon.isActivated
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.shareIn
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

internal class AddonsDataStore(
    context: Context,
    json: Json,
    scope: CoroutineScope,
    defaultActive: List<String>,
) : PrimaveraDataStore<Map<String, AddonStatus>>(
    context = context,
    fileName = "addons_store",
    serializer = object : Serializer<Map<String, AddonStatus>> {

        /**
         * The serializer is resolved from json's serializers module, so any serializers registered
         * there apply to the keys and values.
         */
        private val mapSerializer: KSerializer<Map<String, AddonStatus>> =
            json.serializersModule.serializer()

        override val defaultValue: Map<String, AddonStatus>
            get() = emptyMap()

        override suspend fun readFrom(input: InputStream): Map<String, AddonStatus> {
            val bytes = input.readBytes()
            // A store file with zero bytes reads back as the default empty map; this matches
            // writeTo, which writes nothing for that value.
            if (bytes.isEmpty()) {
                return defaultValue
            }
            return json.decodeFromString(mapSerializer, String(bytes, Charsets.UTF_8))
        }

        // The default value is stored as an empty file.
        override suspend fun writeTo(t: Map<String, AddonStatus>, output: OutputStream) {
            if (t != defaultValue) {
                // toByteArray encodes as UTF-8 by default, which matches the decoding in readFrom.
                output.write(json.encodeToString(mapSerializer, t).toByteArray())
            }
        }
    },
    defaultValue = emptyMap(),
    scope = scope,
) {

    data class CallsOrEmails(
        val isCallsActive: Boolean,
        val isEmailsActive: Boolean,
    )

    // With no defaults, the delegate's flow is used as it is, which avoids copying the map on
    // every emission.
    private val activeAddonsFlow: Flow<Map<String, AddonStatus>> = when (defaultActive.isEmpty()) {
        true -> delegate.data
        else -> ActiveAddonsFlow(
            upstream = delegate.data,
            defaults = defaultActive,
        )
    }

    // Eager sharing with a replay of one keeps the latest map cached for as long as scope lives,
    // so new collectors do not restart the upstream.
    private val addonsState: SharedFlow<Map<String, AddonStatus>> = activeAddonsFlow.shareIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        replay = 1,
    )

    // This reads data, which returns addonsState, so the flags include the forced defaults; it
    // must stay declared after addonsState, or addonsState is still null here.
    // distinctUntilChanged drops emissions where neither flag changed, such as a change to some
    // other addon.
    private val callsOrEmailsFlow: Flow<CallsOrEmails> = CallsOrEmailsFlow(data)
        .distinctUntilChanged()
        .shareIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            replay = 1,
        )

    // Suspends until the shared flow has emitted a map, then returns null if "calls" has no entry.
    suspend fun callsStatus(): AddonStatus? =
        data.first().get(key = "calls")

    fun getCallsOrEmailsFlow(): Flow<CallsOrEmails> =
        callsOrEmailsFlow

    override val data: SharedFlow<Map<String, AddonStatus>>
        get() = addonsState

    suspend fun update(addon: Addon) {
        // Only this addon's key is added or replaced; every other entry is carried over from the
        // current map.
        update { current ->
            current.toMutableMap().apply {
                put(addon.key, addon.status)
            }
        }
    }

    suspend fun whatsappStatus(): AddonStatus? =
        data.first().get(key = "touch-whatsapp")

    private class ActiveAddonsFlow(
        private val upstream: Flow<Map<String, AddonStatus>>,
        private val defaults: List<String>,
    ) : Flow<Map<String, AddonStatus>> {

        override suspend fun collect(collector: FlowCollector<Map<String, AddonStatus>>) {
            upstream.collect(ActiveAddonsCollector(collector, defaults))
        }
    }

    // Marks every default addon as active in each emitted map.
    private class ActiveAddonsCollector(
        private val downstream: FlowCollector<Map<String, AddonStatus>>,
        private val defaults: List<String>,
    ) : FlowCollector<Map<String, AddonStatus>> {

        /**
         * Defaults override stored values: a stored map that has "calls" with any status, plus
         * defaults ["calls"], is emitted with "calls" set to ACTIVE.
         */
        override suspend fun emit(value: Map<String, AddonStatus>) {
            val adjustedValue = value.toMutableMap().apply {
                defaults.forEach { addon ->
                    put(key = addon, value = AddonStatus.ACTIVE)
                }
            }
            downstream.emit(adjustedValue)
        }
    }

    private class CallsOrEmailsFlow(
        private val upstream: Flow<Map<String, AddonStatus>>,
    ) : Flow<CallsOrEmails> {

        override suspend fun collect(collector: FlowCollector<CallsOrEmails>) {
            upstream.collect(CallsOrEmailsCollector(collector))
        }
    }

    private class CallsOrEmailsCollector(
        private val downstream: FlowCollector<CallsOrEmails>,
    ) : FlowCollector<Map<String, AddonStatus>> {

        override suspend fun emit(value: Map<String, AddonStatus>) {
            // Both lookups may be null when a key is absent; isActivated takes that nullable value
            // as it is.
            val callsOrEmails = CallsOrEmails(
                isCallsActive = value["calls"].isActivated,
                isEmailsActive = value["email"].isActivated,
            )
            downstream.emit(callsOrEmails)
        }
    }
}
