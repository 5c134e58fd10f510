/*
 * Declares the player feature's Koin bindings; the deeplink navigator and bridge handler are
 * registered under the "player" qualifier.
 */
package app.player

import app.bridge.BridgeHandler
import app.media.AudioPlayerComponent
import app.navigation.DeeplinkNavigator
import org.koin.core.qualifier.named
import org.koin.dsl.module
import playdialog.PlayDialogViewModel

/**
 * Module for player features
 */
val playerModule = module {

    single { PlayerRepository() }

    single { AudioPlayerComponent(get()) }

    // A new view model is built per request, from the data source passed as a parameter.
    factory { (dataSource: CallRecordDataSource) -> PlayDialogViewModel(dataSource) }

    single<DeeplinkNavigator>(named("player")) { DeeplinkHandler() }

    single<BridgeHandler>(named("player")) { AudioChannelCommandHandler(get()) }

}
