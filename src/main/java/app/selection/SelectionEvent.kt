package app.selection

/** An event sent over [UserSelectionRequest.post] to the screens following its events. */
interface SelectionEvent
