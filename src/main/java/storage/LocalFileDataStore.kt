package storage

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore.AppDataStore
import com.belbero.files.storage.LocalFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

/**
 * The local index of downloaded and copied files: one [LocalFile] record per stored file, as
 * FileStorage keeps it.
 */
class LocalFileDataStore(
        context: Context,
        json: Json,
        scope: CoroutineScope
) : AppDataStore<Set<LocalFile>>(
        context = context,
        fileName = "local_file_store",
        serializer = object : Serializer<Set<LocalFile>> {

            private val valueSerializer = json.serializersModule.serializer<Set<LocalFile>>()

            override suspend fun readFrom(input: InputStream): Set<LocalFile> {
                val valueBytes = input.readBytes()
                // An empty file stands for the empty set, because writeTo stores nothing for it.
                // Decoding empty text would throw.
                if (valueBytes.isEmpty()) return defaultValue
                return json.decodeFromString(valueSerializer, valueBytes.decodeToString())
            }

            /**
             * Removing every record writes an empty file, which reads back as this set.
             */
            override val defaultValue: Set<LocalFile> = emptySet()

            override suspend fun writeTo(value: Set<LocalFile>, output: OutputStream) {
                // The default value is kept as an empty file.
                if (value != defaultValue) {
                    // The bytes are UTF-8 JSON, matching decodeToString in readFrom.
                    val valueBytes = json.encodeToString(valueSerializer, value).encodeToByteArray()
                    output.write(valueBytes)
                }
            }

        },
        defaultValue = emptySet(),
        scope = scope
)
