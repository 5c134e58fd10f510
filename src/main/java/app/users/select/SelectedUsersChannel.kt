package app.users.select

/** The selection bus the picked users come back on, under the name the request screen's assign actions use. */
typealias SelectedUsersChannel = app.selection.UserSelectionRequest
