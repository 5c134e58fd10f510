/*
 * Holds the stores the app reads settings from, all supplied by Koin, plus a theme id kept in the
 * SharedPreferences passed in. Stores taken with get() are resolved while the instance is
 * constructed. Those taken with by inject() are resolved only on first access, so a missing
 * binding for them fails later than construction.
 */
package app.config

import android.content.SharedPreferences
import androidx.core.content.edit
import app.company.store.CompanyStore
import app.datastore.SimpleDataStore
import app.datastore.addon.AddonsDataStore
import app.di2.IdTokenStore
import app.di2.PlanStore
import app.di2.ProfileStore
import app.di2.S3Store
import com.belbero.model.bootstrap.Profile
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import properties.store.PropertiesDataStore

class AppSettings(private val preferences: SharedPreferences) : KoinComponent {

    val settingsService: IdTokenStore = get()

    val prefsRepository: S3Store by inject()

    val profileService: ProfileStore = get()

    val accountRepository: CompanyStore by inject()

    val accountService: PlanStore = get()

    internal val themeRepository: AddonsDataStore by inject(parameters = ChannelDefaults)

    internal val contactRepository: PropertiesDataStore by inject()

    val appConfigService: SimpleDataStore = get()

    val profile: Profile get() = profileService.value

    /**
     * Returns -1 until a theme has been stored. The setter writes through the androidx edit
     * helper, which applies asynchronously by default.
     */
    var appTheme: Int
        set(id) {
            preferences.edit {
                putInt(KEY_APP_THEME, id)
            }
        }
        get() = preferences.getInt(KEY_APP_THEME, -1)

    companion object {

        private const val KEY_APP_THEME = "KEY_APP_THEME"

    }

    /**
     * Runs only when themeRepository is first read: the "mp" scheme gets three channel names as
     * the parameter and any other scheme gets an empty list.
     */
    private object ChannelDefaults : () -> ParametersHolder {

        override fun invoke(): ParametersHolder =
            parametersOf(
                if (AppFeatures.scheme != "mp") emptyList()
                else listOf("calls", "email", "touch-whatsapp")
            )
    }

}
