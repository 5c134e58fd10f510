/*
 * Exposes one SimpleDataStore key as a typed value: toValue decodes the stored JSON, and toElement
 * encodes new values for setValue or update.
 */
package app.datastore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonElement

class StoreValue<T>(
    private val store: SimpleDataStore,
    private val key: String,
    private val toValue: (JsonElement?) -> T,
    private val toElement: (T) -> JsonElement,
) {
    /**
     * distinctUntilChanged skips emissions where other keys changed but this decoded value did
     * not.
     */
    fun flow(): Flow<T> = store.stateFlow.map { prefs -> toValue(prefs[key]) }.distinctUntilChanged()

    val currentValue: T get() = toValue(store.value[key])

    suspend fun setValue(value: T) {
        store.updateKey(key) { toElement(value) }
    }

    suspend fun update(updater: (T) -> T) {
        // The updater receives the decoded current value, so an absent key starts from the
        // default.
        store.updateKey(key) { element -> toElement(updater(toValue(element))) }
    }

    suspend fun fetchValue(): T {
        val prefs = store.readCurrent()
        return toValue(prefs[key])
    }
}
