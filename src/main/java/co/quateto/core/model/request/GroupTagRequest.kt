/*
 * Serializable group tag body where only name is required and id defaults to null.
 */
package co.quateto.core.model.request

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import app.parcel.SerializeNullsProvider

/**
 * serializeNulls is excluded from both kotlinx and JVM serialization and defaults to false.
 */
@Serializable
class GroupTagRequest(
    val id: Long? = null,
    val name: String,
    @Transient @kotlin.jvm.Transient override val serializeNulls: Boolean = false
) : SerializeNullsProvider
