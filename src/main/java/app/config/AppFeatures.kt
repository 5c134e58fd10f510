package app.config

import android.content.Context
import app.datastore.booleanStore
import app.res.BoolIds
import app.res.StringIds
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object AppFeatures : KoinComponent {

    private val context: Context by inject()

    private val settings: AppSettings by inject()

    /**
     * Resolved once, when the object is first touched, so Koin must already be started and able to
     * supply a Context by then.
     */
    val scheme: String = context.getString(StringIds.SCHEME)

    fun isExperimentalGifsEnabled(): Boolean =
        settings.appConfigService.booleanStore("experimental_gifs").currentValue

    fun hasChannels(): Boolean = hasFeature("channels")

    fun hasCrm(): Boolean = hasFeature("crm")

    fun hasInbox(): Boolean = hasFeature("inbox")

    // Flags
    fun isFlagG(): Boolean =
        getBoolResource(BoolIds.FLAG_G)

    fun isFlagH(): Boolean =
        getBoolResource(BoolIds.FLAG_H)

    fun isFlagB(): Boolean =
        getBoolResource(BoolIds.FLAG_B)

    fun isFlagC(): Boolean = getBoolResource(BoolIds.FLAG_C)

    fun isFlagD(): Boolean = getBoolResource(BoolIds.FLAG_D)

    fun isFlagE(): Boolean = getBoolResource(BoolIds.FLAG_E)

    fun isFlagF(): Boolean = getBoolResource(BoolIds.FLAG_F)

    /**
     * Looked up from resources on each call, so the result follows the resource qualifiers of the
     * current configuration.
     */
    private fun getBoolResource(res: Int): Boolean =
        context.resources.getBoolean(res)

    /**
     * Reads the current PlanStore value on every call, so a change to its features shows up on the
     * next check.
     */
    private fun hasFeature(feature: String): Boolean = settings
        .accountService
        .value
        .features
        .contains(feature)

}
