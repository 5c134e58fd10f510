/*
 * Builds the shared Json instance: unknown keys are skipped, parsing is lenient, and nulls or
 * unknown enum values fall back to property defaults. DateTime and LocalDate use the custom
 * serializers.
 */
package serialization

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import org.joda.time.DateTime
import org.joda.time.LocalDate

object JsonConfig {

    fun createJson() = Json {
        ignoreUnknownKeys = true

        isLenient = true
        coerceInputValues = true

        serializersModule = SerializersModule {
            contextual(DateTime::class, DateTimeSerializer)
            contextual(LocalDate::class, LocalDateSerializer)
        }
    }
}
