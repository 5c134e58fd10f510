/*
 * Holds the startup payload decoded as one object; every property has a default, so a key missing
 * from the input decodes to an empty map, an empty list or the type's empty instance.
 */
package com.belbero.model.bootstrap

import com.belbero.model.addon.AddonStatus
import com.belbero.model.company.Company
import com.belbero.model.properties.Property
import com.belbero.model.user.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The s3 map is read and written through S3Serializer instead of the default map serializer.
 */
@Serializable
data class Bootstrap(
    @SerialName("s3")
    @Serializable(S3Serializer::class)
    val s3: Map<String, String> = emptyMap(),

    @SerialName("counters")
    val counters: Counters = Counters.empty,

    @SerialName("profile")
    val profile: Profile = Profile.empty,

    @SerialName("user")
    val user: User = User.empty,

    @SerialName("addons")
    val addons: Map<String, AddonStatus> = emptyMap(),

    @SerialName("company")
    val company: Company = Company.empty,

    @SerialName("custom_properties")
    val customProperties: List<Property> = emptyList(),

    @SerialName("plan")
    val plan: Plan = Plan.empty,
)
