/*
 * Serializable holder for one token string, exposed to Java as a field.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable

@Serializable
class OneTimeToken(@JvmField val token: String)
