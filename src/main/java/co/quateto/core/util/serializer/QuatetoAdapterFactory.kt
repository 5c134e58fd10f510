package co.quateto.core.util.serializer

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException
import app.parcel.PostDeserializable
import app.parcel.SerializeNullsProvider

class QuatetoAdapterFactory : TypeAdapterFactory {

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
        val delegate = gson.getDelegateAdapter(this, type)
        // Wraps the delegate to run post-deserialization hooks and per-object null serialization
        return object : TypeAdapter<T>() {

            // A read that throws IOException propagates to the caller. The hook runs
            // only on a non-null result that implements PostDeserializable.
            override fun read(reader: JsonReader): T? {
                val parcel = try {
                    delegate.read(reader)
                } catch (e: IOException) {
                    throw e
                }
                (parcel as? PostDeserializable)?.postDeserialization()
                return parcel
            }

            // The writer's null setting is saved first and restored in finally, so a per-object
            // override never leaks to sibling values, even if the delegate throws.
            override fun write(writer: JsonWriter, value: T?) {
                val currentLevel = writer.serializeNulls
                (value as? SerializeNullsProvider)?.let {
                    writer.serializeNulls = it.serializeNulls
                }
                try {
                    delegate.write(writer, value)
                } finally {
                    writer.serializeNulls = currentLevel
                }
            }
        }
    }
}
