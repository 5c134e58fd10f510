package app.events

/**
 * [app.selection.UserSelectionRequest] under the package the in-chat search imports it from.
 */
typealias UserSelectionRequest = app.selection.UserSelectionRequest
