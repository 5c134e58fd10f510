package app.contact

/**
 * A tap on a feed row of a chat: opens the chat (the chat deeplink).
 */
typealias MessageClick = app.parcel.EntityLink

/**
 * A tap on a feed row of a task: opens the task (the task deeplink).
 */
typealias TaskClick = app.parcel.TimestampHolder
