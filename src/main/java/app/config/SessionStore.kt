package app.config

import app.company.store.CompanyStore
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.bootstrap.Profile
import properties.store.PropertiesDataStore

/**
 * The signed-in session's stores (profile, custom properties, id token, company): the same thing
 * as [AppSettings].
 */
typealias SessionStore = AppSettings

/**
 * The stored profile of the signed-in user.
 */
suspend fun AppSettings.currentProfile(): Profile = profileService.readCurrent()

/**
 * The stored custom properties of every entity type.
 */
internal fun AppSettings.propertiesStore(): PropertiesDataStore = contactRepository

/**
 * The stored id token of the session.
 */
suspend fun AppSettings.idToken(): IdToken = settingsService.readCurrent()

fun AppSettings.companyStore(): CompanyStore = accountRepository
