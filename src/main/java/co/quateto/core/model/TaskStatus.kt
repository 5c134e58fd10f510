/*
 * Two task states, serialized as "done" and "undone" under both Gson and kotlinx.serialization.
 */
package co.quateto.core.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName

enum class TaskStatus {
    @SerializedName("done") @SerialName("done")
    DONE,
    @SerializedName("undone") @SerialName("undone")
    UNDONE,
}
