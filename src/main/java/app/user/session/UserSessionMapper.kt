package app.user.session

import app.analytics.UserProfile
import com.belbero.model.bootstrap.Profile
import com.belbero.model.company.Company
import com.belbero.model.user.User

fun toSessionInfo(
    user: User,
    profile: Profile,
    company: Company,
) = UserProfile(
    id = user.id,
    token = profile.token,
    name = user.name.orEmpty(),
    lastName = user.lastName.orEmpty(),
    displayName = user.displayName,
    email = user.email.orEmpty(),
    phoneNumber = user.phoneNumber ?: user.sip.orEmpty(),
    imageUrl = user.imageUrl,
    companyId = user.companyId,
    companyName = user.companyName,
    companyRoleName = user.companyRole?.name,
    companyTemplateId = profile.companyId,
    profileRole = profile.role.name.lowercase(),
    originKind = company.sourceKind,
)
