@file:JvmName("UserModuleHolder")

package app.di.user

import app.files.management.FilesViewModel
import app.profile.screen.ProfileViewModel
import app.statuses.StatusesViewModel
import cache.CacheFactory
import com.belbero.model.user.UserStatus
import org.koin.core.qualifier.named
import org.koin.dsl.module
import userstatus.UserStatusRepository

internal val userModule = module {
    factory { ProfileViewModel() }
    // A new view model per injection; callers must pass the account id as a parameter.
    factory { (accountId: Long) -> StatusesViewModel(accountId) }
    single { UserStatusRepository() }
    single(named<UserStatus>()) {
        CacheFactory.create(UserStatus::class, 86400L, -1L)
    }
    // The files screen, opened from the profile's preferences; a new view model per screen.
    factory { FilesViewModel() }
}
