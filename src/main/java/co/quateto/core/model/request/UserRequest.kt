/*
 * Serializable wrapper that nests the user body under a "user" key.
 */
package co.quateto.core.model.request

import kotlinx.serialization.Serializable

@Serializable
class UserRequest(@JvmField val user: UserRequestBody)
