package app.support

/**
 * The factory [app.error.SuppressionHelper.createFactory] hands out.
 */
interface SuppressionFactory
