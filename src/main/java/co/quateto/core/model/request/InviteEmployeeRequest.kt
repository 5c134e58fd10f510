/*
 * Wraps a single email in a nested private user object. The private constructor leaves create as
 * the only way to build one.
 */
package co.quateto.core.model.request

class InviteEmployeeRequest private constructor(
    private val user: InviteEmployeeRequestUser
) {

    companion object {
        fun create(email: String): InviteEmployeeRequest =
            InviteEmployeeRequest(InviteEmployeeRequestUser(email))
    }

    /**
     * Its email is required and cannot be null.
     */
    private class InviteEmployeeRequestUser(
        val email: String
    )

}
