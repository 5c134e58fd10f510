/*
 * Keeps one IdToken as UTF-8 JSON in a DataStore file named "id_token_store", read and written
 * through the shared PrimaveraDataStore base, which is started eagerly in the given scope. An
 * empty file reads back as an empty IdToken, and writing an empty IdToken puts no bytes on the
 * stream.
 */
package app.di2

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore.PrimaveraDataStore
import com.belbero.model.bootstrap.IdToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

class IdTokenStore(context: Context, json: Json, scope: CoroutineScope) :
    PrimaveraDataStore<IdToken>(
        context = context,
        fileName = "id_token_store",
        serializer = object : Serializer<IdToken> {

            private val serializer: KSerializer<IdToken> = json.serializersModule.serializer()

            override val defaultValue = IdToken()

            override suspend fun readFrom(stream: InputStream): IdToken {
                val bytes = stream.readBytes()
                // Empty input maps straight to the default, pairing with writeTo, which writes
                // nothing for the default.
                return if (bytes.isEmpty()) {
                    defaultValue
                } else {
                    json.decodeFromString(
                        deserializer = serializer,
                        string = String(bytes, Charsets.UTF_8),
                    )
                }
            }

            override suspend fun writeTo(t: IdToken, stream: OutputStream) {
                // Relies on IdToken equality: a token equal to IdToken() is never encoded, so the
                // stream stays empty and readFrom returns IdToken() without decoding.
                if (t != defaultValue) {
                    stream.write(json.encodeToString(serializer, t).toByteArray(Charsets.UTF_8))
                }
            }
        },
        defaultValue = IdToken(),
        scope = scope,
        sharingStarted = SharingStarted.Eagerly,
    )
