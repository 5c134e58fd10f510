package co.quateto.core.model

import json.JsonName

enum class TaskKind {
    @JsonName("call")
    CALL,

    @JsonName("meeting")
    MEETING,

    @JsonName("reminder")
    REMINDER,

    @JsonName("event")
    EVENT,

    @JsonName("email")
    EMAIL
}
