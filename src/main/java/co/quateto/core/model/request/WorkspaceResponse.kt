/*
 * Wraps exactly one WorkspaceCreatedUser, held in the non-null property user.
 */
package co.quateto.core.model.request

class WorkspaceResponse(val user: WorkspaceCreatedUser)
