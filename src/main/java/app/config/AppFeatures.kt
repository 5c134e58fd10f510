/*
 * Answers feature questions for the app from two sources: boolean resources read through the
 * Koin-injected Context on every call, and account or config data read through AppSettings.
 * Plan-based checks test the feature list of the current PlanStore value, and the GIF flag reads a
 * named boolean from the SimpleDataStore. Koin must be started before AppFeatures is first
 * touched, because initializing scheme resolves the Context.
 */
package app.config

import android.content.Context
import app.datastore.booleanStore
import app.res.BoolIds
import app.res.StringIds
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.component.get

object AppFeatures : KoinComponent {

    private val context: Context by inject()

    // Looked up at each use: the object outlives a Koin restart (a new session's container, or each
    // test's), and a settings instance kept from the first would answer with a stale plan.
    private val settings: AppSettings get() = get()

    /**
     * Read once when the object initializes, so unlike settings it keeps its first value for the
     * life of the process.
     */
    val scheme: String = context.getString(StringIds.SCHEME)

    fun isExperimentalGifsEnabled(): Boolean =
        settings.appConfigService.booleanStore("experimental_gifs").currentValue

    fun hasChannels(): Boolean = hasFeature("channels")

    fun hasCrm(): Boolean = hasFeature("crm")

    fun hasInbox(): Boolean = hasFeature("inbox")

    // Flags
    fun hasSimpleTasks(): Boolean =
        getBoolResource(BoolIds.SIMPLE_TASKS)

    fun isLite(): Boolean =
        getBoolResource(BoolIds.LITE)

    fun hasCompany(): Boolean =
        getBoolResource(BoolIds.COMPANY)

    fun hasDiscussions(): Boolean = getBoolResource(BoolIds.DISCUSSIONS)

    fun hasLinkedTasks(): Boolean = getBoolResource(BoolIds.LINKED_TASKS)

    fun hasNavigationUp(): Boolean = getBoolResource(BoolIds.NAVIGATION_UP)

    fun hasRoleManagement(): Boolean = getBoolResource(BoolIds.ROLE_MANAGEMENT)

    fun isThemeEnabled(): Boolean = getBoolResource(BoolIds.THEME)

    fun isWhoCallsEnabled(): Boolean = getBoolResource(BoolIds.WHO_CALLS)

    fun isWhiteLabel(): Boolean = getBoolResource(BoolIds.WHITE_LABEL)

    val isCompactMode: Boolean get() = getBoolResource(BoolIds.COMPACT_MODE)

    val isRestricted: Boolean get() = getBoolResource(BoolIds.RESTRICTED)

    private fun getBoolResource(res: Int): Boolean =
        context.resources.getBoolean(res)

    /**
     * Checks the features of whatever plan value is current at call time, so the answer can change
     * from one call to the next.
     */
    private fun hasFeature(feature: String): Boolean = settings
        .accountService
        .value
        .features
        .contains(feature)

}
