/*
 * Generic wrapper that serializes any payload under a single data property.
 */
package com.belbero.model

import kotlinx.serialization.Serializable

@Serializable
class DataEnvelope<T>(val data: T)
