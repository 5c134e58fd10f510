/*
 * A serializable pair of a token and a URL, exposed as plain Java fields.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable

@Serializable
class SharedMessageData(
	@JvmField
	val token: String,
	@JvmField
	val url: String,
)
