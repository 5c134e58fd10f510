/*
 * Serializable product record whose JSON names map onto Kotlin properties, with timestamps, custom
 * property values and an optional owning user.
 */
package com.belbero.model.product

import com.belbero.model.properties.PropertyValue
import com.belbero.model.properties.PropertyValueSerializer
import com.belbero.model.user.User
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class Product(
    val id: Long,
    val type: ProductType,
    val name: String,
    @SerialName("format_order_number")
    val number: String,
    val price: Double,
    val units: String?,
    @SerialName("created_at")
    @Contextual
    val createdAt: DateTime,
    @SerialName("updated_at")
    @Contextual
    val updatedAt: DateTime,
    val properties: List<@Serializable(with = PropertyValueSerializer::class) PropertyValue>,
    val user: User?
)
