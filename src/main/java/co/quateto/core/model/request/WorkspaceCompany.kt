/*
 * Workspace company settings with a required timezone and a serializeNulls flag that defaults to
 * false.
 */
package co.quateto.core.model.request

import app.parcel.SerializeNullsProvider

class WorkspaceCompany(
    val timezone: String,
    override val serializeNulls: Boolean = false
) : SerializeNullsProvider
