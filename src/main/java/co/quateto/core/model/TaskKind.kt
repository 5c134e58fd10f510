/*
 * Lists the task kinds, each mapped to the same lowercase name under both Gson and
 * kotlinx.serialization, so either serializer reads and writes identical JSON.
 */
package co.quateto.core.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName

enum class TaskKind {
    @SerializedName("call") @SerialName("call")
    CALL,

    @SerializedName("meeting") @SerialName("meeting")
    MEETING,

    @SerializedName("reminder") @SerialName("reminder")
    REMINDER,

    @SerializedName("event") @SerialName("event")
    EVENT,

    @SerializedName("email") @SerialName("email")
    EMAIL
}
