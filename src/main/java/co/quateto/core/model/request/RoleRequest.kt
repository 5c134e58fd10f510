/*
 * Wraps a role inside a nested user object; only create can build one.
 */
package co.quateto.core.model.request

import com.belbero.model.Role

class RoleRequest private constructor(private val user: RoleRequestUser) {

    private class RoleRequestUser(val companyRole: Role)

    companion object {
        fun create(role: Role) =
            RoleRequest(RoleRequestUser(role))
    }
}
