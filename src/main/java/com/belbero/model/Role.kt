package com.belbero.model

import androidx.annotation.StringRes
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each role carries a string resource for its title; serial names are the wire values.
 */
@Serializable
enum class Role(@StringRes val title: Int) {

    @SerialName("user")
    USER(R.string.profile_role_user),

    @SerialName("manager")
    MANAGER(R.string.profile_role_manager),

    @SerialName("admin")
    ADMIN(R.string.profile_role_admin)

}
