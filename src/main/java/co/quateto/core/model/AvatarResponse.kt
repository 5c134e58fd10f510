/*
 * Serializable response that carries one image string, exposed to Java as a field.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable

@Serializable
class AvatarResponse(@JvmField val image: String)
