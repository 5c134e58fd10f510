/*
 * Keeps one Plan as JSON in the file plan_store through AppDataStore, with a DataStore Serializer
 * that reads and writes the whole file as UTF-8 text. A value equal to the default Plan(-1L, empty
 * list) is written as zero bytes, and zero bytes read back as that default, so the two directions
 * stay in step.
 */
package app.di2

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore.AppDataStore
import com.belbero.model.bootstrap.Plan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

class PlanStore(
        context: Context,
        json: Json,
        scope: CoroutineScope
) : AppDataStore<Plan>(
        context = context,
        fileName = "plan_store",
        serializer = object : Serializer<Plan> {

            private val valueSerializer = json.serializersModule.serializer<Plan>()

            override suspend fun readFrom(input: InputStream): Plan {
                val valueBytes = input.readBytes()
                // Without this, decoding an empty string would fail on a fresh or cleared file.
                if (valueBytes.isEmpty()) return defaultValue
                return json.decodeFromString(valueSerializer, valueBytes.decodeToString())
            }

            override val defaultValue: Plan = Plan(-1L, emptyList())

            override suspend fun writeTo(value: Plan, output: OutputStream) {
                // The default value is kept as an empty file.
                if (value != defaultValue) {
                    val valueBytes = json.encodeToString(valueSerializer, value).encodeToByteArray()
                    output.write(valueBytes)
                }
            }

        },
        defaultValue = Plan(-1L, emptyList()),
        scope = scope,
        sharingStarted = SharingStarted.Eagerly
)
