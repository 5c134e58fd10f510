/*
 * User roles, each tied to a string resource for its title; every constant has matching kotlinx
 * and Gson names, so both serializers use the same lowercase value.
 */
package com.belbero.model

import androidx.annotation.StringRes
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Role(@StringRes val title: Int) {

    @SerialName("user")
    @SerializedName("user")
    USER(R.string.profile_role_user),

    @SerialName("manager")
    @SerializedName("manager")
    MANAGER(R.string.profile_role_manager),

    @SerialName("admin")
    @SerializedName("admin")
    ADMIN(R.string.profile_role_admin)

}
