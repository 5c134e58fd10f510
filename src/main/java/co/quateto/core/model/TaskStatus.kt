package co.quateto.core.model

import json.JsonName

/**
 * Only two states, written on the wire as lowercase "done" and "undone".
 */
enum class TaskStatus {
    @JsonName("done")
    DONE,
    @JsonName("undone")
    UNDONE,
}
