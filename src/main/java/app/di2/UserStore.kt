/*
 * Holds the current User as JSON in user_store through AppDataStore, passing
 * SharingStarted.Eagerly and the given scope on. The serializer maps User(-1L) to an empty file
 * and back, while any other user is encoded in full with the serializer from json's module; a file
 * with malformed JSON makes readFrom throw from decodeFromString.
 */
package app.di2

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore.AppDataStore
import com.belbero.model.user.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

class UserStore(
        context: Context,
        json: Json,
        scope: CoroutineScope
) : AppDataStore<User>(
        context = context,
        fileName = "user_store",
        serializer = object : Serializer<User> {

            private val valueSerializer = json.serializersModule.serializer<User>()

            override suspend fun readFrom(input: InputStream): User {
                val valueBytes = input.readBytes()
                if (valueBytes.isEmpty()) return defaultValue
                return json.decodeFromString(valueSerializer, valueBytes.decodeToString())
            }

            /**
             * Equality with this decides in writeTo whether anything is written, so a User equal
             * to User(-1L) is never stored.
             */
            override val defaultValue: User = User(-1L)

            override suspend fun writeTo(value: User, output: OutputStream) {
                // The default value is kept as an empty file.
                if (value != defaultValue) {
                    val valueBytes = json.encodeToString(valueSerializer, value).encodeToByteArray()
                    output.write(valueBytes)
                }
            }

        },
        defaultValue = User(-1L),
        sharingStarted = SharingStarted.Eagerly,
        scope = scope
)
