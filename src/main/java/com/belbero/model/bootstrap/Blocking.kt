/*
 * Maps blocking reasons, decoded from their serialized string names, to the Android drawable and
 * string resources used to show each one. Constants that pass no arguments fall back to the
 * access-suspended icon, title, subtitle and action, so only USER_MAIN_ADMIN and UPDATE_REQUIRED
 * look different.
 */
package com.belbero.model.bootstrap

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.belbero.R
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Blocking(
    @field:DrawableRes @param:DrawableRes val iconRes: Int = R.drawable.ic_access_suspended_48dp,
    @field:StringRes @param:StringRes val titleRes: Int = R.string.blocking_access_suspended_title,
    @field:StringRes @param:StringRes val subtitleRes: Int = R.string.blocking_access_suspended_subtitle,
    @field:StringRes @param:StringRes val helpTitleRes: Int = 0,
    @field:StringRes @param:StringRes val helpUrlRes: Int = 0,
    @field:StringRes @param:StringRes val actionTitleRes: Int =
        R.string.blocking_access_suspended_action,
) {
    @SerialName("company_blocked")
    COMPANY_BLOCKED(),

    @SerialName("company_deleted")
    COMPANY_DELETED(),

    @SerialName("user_suspended")
    USER_SUSPENDED(),

    @SerialName("user_main_admin")
    USER_MAIN_ADMIN(
        iconRes = R.drawable.ic_access_denied_48dp,
        titleRes = R.string.blocking_access_denied_title,
        subtitleRes = R.string.blocking_access_denied_subtitle,
        helpTitleRes = R.string.blocking_access_denied_help_title,
        helpUrlRes = R.string.blocking_access_denied_help_url,
        actionTitleRes = R.string.blocking_access_denied_action
    ),

    @SerialName("user_blocked_401")
    USER_BLOCKED_401(),

    UPDATE_REQUIRED(
        iconRes = R.drawable.ic_update_required_48dp,
        titleRes = R.string.blocking_update_required_title,
        subtitleRes = R.string.blocking_update_required_subtitle,
        actionTitleRes = R.string.blocking_update_required_action
    ),

    @SerialName("guest_deprecation")
    GUEST_DEPRECATION(),

    @SerialName("email_unconfirmed")
    EMAIL_UNCONFIRMED(),

    @SerialName("need_pay")
    NEED_PAY(),

    @SerialName("confirmation_code_required")
    CONFIRMATION_CODE_REQUIRED(),

    UNKNOWN(),
}
