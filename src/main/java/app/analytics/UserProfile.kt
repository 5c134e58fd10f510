package app.analytics

/**
 * The signed-in user, their company and session token, as identify passes them to every tracker.
 */
class UserProfile(
    val userId: Long,
    val token: String,
    val userName: String,
    val userLastName: String,
    val userDisplayName: String,
    val userEmail: String,
    val userPhone: String,
    val imageUrl: String?,
    val companyId: Long?,
    val companyName: String?,
    val companyRoleName: String?,
    val companyTemplateId: Long?,
    val profileRole: String,
    val originKind: String?
)
