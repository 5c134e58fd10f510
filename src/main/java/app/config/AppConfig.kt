package app.config

/**
 * Build-wide switches read by the edit forms. White-label builds (the `feature_white_label`
 * switch, [AppFeatures.isWhiteLabel]) offer no e-mail confirmation row and show group tags only
 * to the company with id 1; restricted builds do not let users edit profiles.
 */
object AppConfig {

    /**
     * The configuration of this build.
     */
    val current: AppConfig get() = this

    fun isWhiteLabel(): Boolean = AppFeatures.isWhiteLabel()

    fun allowsUserEditing(): Boolean = !AppFeatures.isRestricted
}
