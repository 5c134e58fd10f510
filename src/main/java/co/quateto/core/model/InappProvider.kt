/*
 * In-app purchase store, serialized as "google" or "apple", with a display title.
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class InappProvider(val title: String) {
    @SerialName("google")GOOGLE("Google Play"),
    @SerialName("apple")APPLE("AppStore"),
    ;
}
