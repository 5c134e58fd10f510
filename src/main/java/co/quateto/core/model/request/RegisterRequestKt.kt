/*
 * Sorts a failed registration result into callbacks: connection-level failures go to one handler,
 * and each API field error otherwise goes to the handler for its field.
 */
package co.quateto.core.model.request

import com.belbero.networking.LoadResult
import java.io.IOException

fun LoadResult.Failure<WorkspaceCreatedUser>.registerErrors(
    onConnectionError: () -> Unit,
    onEmailError: (String) -> Unit,
    onPhoneError: (String) -> Unit = {},
    onCodeError: (String) -> Unit = {},
    onUnknown: (String) -> Unit = {},
) {
    // An IOException or any 5xx code, such as 503, counts as a connection problem, and field
    // errors are skipped.
    if (error is IOException || code >= 500) {
        onConnectionError()
    } else {
        // Several field errors can trigger several callbacks, and unmatched fields go to
        // onUnknown, which does nothing by default.
        apiErrors.forEach { error ->
            when (error.field) {
                "user.email" -> onEmailError(error.message)
                "user.phone_number" -> onPhoneError(error.message)
                "user.phone_verification_code" -> onCodeError(error.message)
                else -> onUnknown(error.message)
            }
        }
    }
}
