package app.config

/**
 * Build-wide switches read by the edit forms. White-label builds are the company builds
 * ([AppFeatures.hasCompany]); restricted builds do not let users edit profiles.
 */
object AppConfig {

    /**
     * The configuration of this build.
     */
    val current: AppConfig get() = this

    fun isWhiteLabel(): Boolean = AppFeatures.hasCompany()

    fun allowsUserEditing(): Boolean = !AppFeatures.isRestricted
}
