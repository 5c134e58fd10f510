package app.analytics

/**
 * Carries the session token and push token, and identify passes both to every tracker.
 */
class UserProfile(
    val userId: Long,
    val token: String,
    val userName: String,
    val userLastName: String,
    val userDisplayName: String,
    val userEmail: String,
    val userPhone: String,
    val companyName: String?,
    val companyId: Long?,
    val companyLogo: String?,
    val companyDomain: String?,
    val planId: Long?,
    val profileRole: String,
    val pushToken: String?
)
