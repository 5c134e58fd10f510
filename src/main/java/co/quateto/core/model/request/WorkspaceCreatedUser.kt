/*
 * Identity of a created workspace user: id, token, email and companyId, all of them non-null.
 */
package co.quateto.core.model.request

class WorkspaceCreatedUser(
    val id: Long,
    val token: String,
    val email: String,
    val companyId: Long
)
