/*
 * Serializable task permissions holding one boolean named all.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable

@Serializable
class TaskPermissions(
    val all: Boolean,
)
