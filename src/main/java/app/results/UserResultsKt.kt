package app.results

import app.selection.UserSelectionRequest
import com.belbero.model.user.select.SelectableUser

/**
 * The user selection screen saves under this tag what the awaiting field loads.
 */
private const val USERS_RESULT_TAG: String = "USERS_RESULT_TAG"

suspend fun UserSelectionRequest.loadUsers() =
        awaitResult<List<SelectableUser>>(tag = USERS_RESULT_TAG)

fun UserSelectionRequest.saveUsers(users: List<SelectableUser>) =
        setResult(tag = USERS_RESULT_TAG, value = users)
