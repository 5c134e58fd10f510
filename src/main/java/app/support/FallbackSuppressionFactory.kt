package app.support

/**
 * The factory used when no platform-specific one is available.
 */
class FallbackSuppressionFactory : SuppressionFactory
