package app.autofill

/**
 * Values the remote config answers until (or unless) fetched ones are activated. A minimum version
 * code of -1 means no version is too old.
 */
object RemoteConfigDefaults {
    val DEFAULTS: Map<String, Any> = mapOf(
        "android_min_version_code" to -1L,
        "privacy_policy" to "https://business.example/privacy",
        "terms_of_service" to "https://business.example/terms",
        "deals_cost_double" to false,
    )
}
