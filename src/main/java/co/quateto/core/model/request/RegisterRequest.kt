/*
 * Builds a sign-up payload that pairs the user's credentials with a company whose time zone comes
 * from the device.
 */
package co.quateto.core.model.request

import java.util.TimeZone

data class RegisterRequest(
    val user: WorkspaceUser,
    val company: WorkspaceCompany,
) {
    companion object {
        /**
         * The company's zone is the JVM default zone ID at call time, such as "Europe/Berlin".
         */
        fun create(name: String, email: String, password: String): RegisterRequest =
            RegisterRequest(
                user = WorkspaceUser(email = email, password = password, name = name),
                company = WorkspaceCompany(TimeZone.getDefault().id),
            )
    }
}
