package app.events

/**
 * Marks an event that is posted to the app's event bus and collected by the screens that listen.
 */
interface Event
