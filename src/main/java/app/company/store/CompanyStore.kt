/*
 * Persists one Company as JSON text in the "company_store" data store, using a serializer built
 * from the injected Json. Reading an empty stream yields the sentinel Company(-1), and writing
 * that sentinel writes no bytes, so the stored sentinel reads back as the sentinel.
 */
package app.company.store

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore.AppDataStore
import com.belbero.model.company.Company
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

/**
 * Sentinel for "no company". writeTo compares against it with != and skips the write when they
 * match.
 */
private val defaultCompany = Company(-1)

class CompanyStore(
    context: Context,
    json: Json,
    scope: CoroutineScope
) : AppDataStore<Company>(
    context,
    "company_store",
    object : Serializer<Company> {
        private val serializer: KSerializer<Company> = json.serializersModule.serializer()

        override suspend fun readFrom(stream: InputStream): Company {
            val bytes = stream.readBytes()
            // An empty stream is what writeTo leaves for the sentinel, and decoding an empty
            // string as JSON would throw.
            if (bytes.isEmpty()) {
                return defaultValue
            }
            return json.decodeFromString(serializer, String(bytes))
        }

        override val defaultValue: Company
            get() = defaultCompany

        // The default company is never persisted
        override suspend fun writeTo(t: Company, stream: OutputStream) {
            if (t != defaultCompany) {
                stream.write(json.encodeToString(serializer, t).toByteArray())
            }
        }
    },
    defaultCompany,
    scope
)
