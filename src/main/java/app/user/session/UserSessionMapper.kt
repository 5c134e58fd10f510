/*
 * Flattens a user, its profile and its company into one UserProfile, turning missing text fields
 * into empty strings.
 */
package app.user.session

import app.analytics.UserProfile
import com.belbero.model.bootstrap.Profile
import com.belbero.model.company.Company
import com.belbero.model.user.User

/**
 * Phone falls back to the sip value, then to empty. companyTemplateId comes from the profile, not
 * the user. profileRole is the role name lowercased, so ADMIN becomes admin.
 */
fun toSessionInfo(
    user: User,
    profile: Profile,
    company: Company,
) = UserProfile(
    userId = user.id,
    token = profile.token,
    userName = user.name.orEmpty(),
    userLastName = user.lastName.orEmpty(),
    userDisplayName = user.displayName,
    userEmail = user.email.orEmpty(),
    userPhone = user.phoneNumber ?: user.sip.orEmpty(),
    imageUrl = user.imageUrl,
    companyId = user.companyId,
    companyName = user.companyName,
    companyRoleName = user.companyRole?.name,
    companyTemplateId = profile.companyId,
    profileRole = profile.role.name.lowercase(),
    originKind = company.sourceKind,
)
