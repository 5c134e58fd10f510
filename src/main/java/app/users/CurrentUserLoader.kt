package app.users

import app.results.loadUsers
import app.selection.UserSelectionRequest

/** The users picked in the user selection screen ([loadUsers]), as the request screen's assign actions await them. */
suspend fun currentUserLoader(channel: UserSelectionRequest) = channel.loadUsers()
