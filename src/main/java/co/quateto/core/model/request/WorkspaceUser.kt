/*
 * Workspace user credentials: email and password are required, name and phoneNumber are optional,
 * and serializeNulls stays false unless set.
 */
package co.quateto.core.model.request

import app.parcel.SerializeNullsProvider

class WorkspaceUser(
    val email: String,
    val password: String,
    val name: String? = null,
    val phoneNumber: String? = null,
    override val serializeNulls: Boolean = false
) : SerializeNullsProvider
