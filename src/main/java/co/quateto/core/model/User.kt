/*
 * Extensions on the shared User model: one converts a User to an AssignedUser, and the other
 * routes the API errors of a failed user load to per-field callbacks. The JSON in an error entry's
 * details is parsed with the Gson instance from the global Koin container, so Koin must be started
 * before userErrors handles an entry with details.
 */
package co.quateto.core.model

import co.quateto.core.model.request.EmailTakenErrorPayload
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.belbero.model.AssignedUser
import com.belbero.model.user.User
import com.belbero.networking.ApiError
import com.belbero.networking.LoadResult
import java.io.IOException
import org.koin.core.context.GlobalContext

/**
 * Copies the id, display name, avatar colour, avatar letters and image URL from this User
 * unchanged.
 */
fun User.toAssignedUser() = AssignedUser(
    id = this.id,
    displayName = this.displayName,
    avatarColor = this.avatarColor,
    avatarLetters = this.avatarLetters,
    imageUrl = this.imageUrl
)

/**
 * Each ApiError, in list order, triggers exactly one callback, so several field errors fire
 * several callbacks; every callback defaults to a no-op.
 */
fun LoadResult.Failure<User>.userErrors(
    onNoConnection: () -> Unit = {},
    onNameError: (String) -> Unit = {},
    onLastNameError: (String) -> Unit = {},
    onEmailTaken: (String, EmailTakenErrorPayload?) -> Unit = { message, payload -> },
    onEmailError: (String) -> Unit = {},
    onPhoneError: (String) -> Unit = {},
    onNicknameError: (String) -> Unit = {},
    onDepartmentError: (String) -> Unit = {},
    onPropertyError: (String, Long) -> Unit = { _, _ -> },
    onUnhandled: (String) -> Unit = {}
) {
    // Network failures and server errors are reported as no connection
    if (error !is IOException && code < 500) {
        for (entry: ApiError in apiErrors) {
            // Fields are matched on the exact string, and any unlisted field, including ones
            // outside user and property, goes to onUnhandled.
            when (entry.field) {
                "user.name" -> onNameError(entry.message)
                "user.last_name" -> onLastNameError(entry.message)
                "user.email" -> when (entry.code) {
                    "taken" -> onEmailTaken(
                        entry.message,
                        entry.details?.let {
                            // Null details pass a null payload, while malformed JSON throws here
                            // before any callback runs.
                            JsonParser
                                .parseString(it)
                                .let { element ->
                                    GlobalContext.get().get<Gson>()
                                        .fromJson(element, EmailTakenErrorPayload::class.java)
                                }
                        }
                    )

                    else -> onEmailError(entry.message)
                }

                "user.phone" -> onPhoneError(entry.message)
                "user.nickname" -> onNicknameError(entry.message)
                "user.department" -> onDepartmentError(entry.message)
                "property.value" -> onPropertyError(
                    entry.message,
                    entry.details
                        ?.let {
                            // Only the payload's id is passed on, and null details give -1L as the
                            // property ID.
                            JsonParser
                                .parseString(it)
                                .let { element ->
                                    GlobalContext.get().get<Gson>()
                                        .fromJson(element, PropertyErrorPayload::class.java)
                                }
                        }
                        ?.id
                        ?: -1L
                )

                else -> onUnhandled(entry.message)
            }
        }
    } else {
        // No field callback runs on this path, even when apiErrors is not empty.
        onNoConnection()
    }
}
