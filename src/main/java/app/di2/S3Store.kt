/*
 * Persists a string-to-string map as a JSON object in s3_store through AppDataStore. An empty map
 * is the default: writeTo writes no bytes for it and readFrom turns no bytes back into an empty
 * map, so clearing the map leaves an empty file rather than {}.
 */
package app.di2

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore.AppDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

class S3Store(
        context: Context,
        json: Json,
        scope: CoroutineScope
) : AppDataStore<Map<String, String>>(
        context = context,
        fileName = "s3_store",
        serializer = object : Serializer<Map<String, String>> {

            private val valueSerializer = json.serializersModule.serializer<Map<String, String>>()

            override suspend fun readFrom(input: InputStream): Map<String, String> {
                val valueBytes = input.readBytes()
                if (valueBytes.isEmpty()) return defaultValue
                return json.decodeFromString(valueSerializer, valueBytes.decodeToString())
            }

            /**
             * Unlike the other stores, no sharingStarted is passed below, so AppDataStore's own
             * default for it applies.
             */
            override val defaultValue: Map<String, String> = emptyMap()

            override suspend fun writeTo(value: Map<String, String>, output: OutputStream) {
                // The default value is kept as an empty file.
                if (value != defaultValue) {
                    val valueBytes = json.encodeToString(valueSerializer, value).encodeToByteArray()
                    output.write(valueBytes)
                }
            }

        },
        defaultValue = emptyMap(),
        scope = scope
)
