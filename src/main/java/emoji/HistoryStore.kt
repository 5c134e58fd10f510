/*
 * Persists recently used emoji as a JSON list of strings in the "emoji_history" data store, with
 * an empty list as the default. The serializer reads an empty file as that empty list and writes
 * nothing for an empty list.
 */
package emoji

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore.AppDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

class HistoryStore(
  context: Context,
  json: Json,
  scope: CoroutineScope
) : AppDataStore<List<String>>(
    context, "emoji_history", HistorySerializer(json), emptyList(), scope
) {
  private class HistorySerializer(private val json: Json) : Serializer<List<String>> {
    private val serializer = json.serializersModule.serializer<List<String>>()

    override val defaultValue get() = emptyList<String>()

    override suspend fun readFrom(input: InputStream): List<String> {
      val bytes = input.readBytes()

      return if (bytes.isEmpty()) {
        defaultValue
      } else {
        json.decodeFromString(serializer, bytes.toString(Charsets.UTF_8))
      }
    }

    override suspend fun writeTo(t: List<String>, output: OutputStream) {
      // Skipping the write leaves the output empty, and readFrom turns that back into the empty
      // default.
      if (t != defaultValue) {
        val bytes = json.encodeToString(serializer, t)
            .toByteArray(Charsets.UTF_8)

        output.write(bytes)
      }
    }
  }
}
