/*
 * Stores one Profile as JSON in profile_store via AppDataStore, with SharingStarted.Eagerly and
 * the given scope passed on. Its serializer resolves the Profile serializer once from json's
 * module and uses it for both reading and writing, so the format on disk follows whatever that
 * Json instance is configured with.
 */
package app.di2

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore.AppDataStore
import com.belbero.model.bootstrap.Profile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

class ProfileStore(
        context: Context,
        json: Json,
        scope: CoroutineScope
) : AppDataStore<Profile>(
        context = context,
        fileName = "profile_store",
        serializer = object : Serializer<Profile> {

            private val valueSerializer = json.serializersModule.serializer<Profile>()

            override suspend fun readFrom(input: InputStream): Profile {
                val valueBytes = input.readBytes()
                // An empty file is the stored form of Profile(-1L), so it maps straight back to
                // the default.
                if (valueBytes.isEmpty()) return defaultValue
                return json.decodeFromString(valueSerializer, valueBytes.decodeToString())
            }

            /**
             * Kept equal to the defaultValue handed to AppDataStore below.
             */
            override val defaultValue: Profile = Profile(-1L)

            override suspend fun writeTo(value: Profile, output: OutputStream) {
                // The default value is kept as an empty file.
                if (value != defaultValue) {
                    val valueBytes = json.encodeToString(valueSerializer, value).encodeToByteArray()
                    output.write(valueBytes)
                }
            }

        },
        defaultValue = Profile(-1L),
        sharingStarted = SharingStarted.Eagerly,
        scope = scope
)
