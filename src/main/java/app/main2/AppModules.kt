package app.main2

import app.bridge.BridgeHandler
import app.bridge.BridgeRegistry
import app.navigation.DeeplinkNavigator
import app.navigation.NavigatorRegistry
import app.notifications.PushCommandHandler
import co.quateto.core.misc.CoreBridge
import deeplink.handler.DeeplinkHandler
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin module for main2.
 * Provides the navigator and bridge registries, DeeplinkHandler as the external
 * navigator, CoreBridge as the core bridge handler and PushCommandHandler for push messages. The
 * tasks tab's view model is in [tasksModule] (TasksModule.kt).
 */
val appModule = module {

    //─────────────────────────────────────────
    // 1. NavigatorRegistry — collects all DeeplinkNavigator implementations
    //    that declare at least one deeplink type
    //─────────────────────────────────────────
    single {
        // Inside apply below, this becomes the registry, so the Koin scope is captured first to
        // keep getAll reachable.
        val koinScope = this
        NavigatorRegistry().apply {
            // Every DeeplinkNavigator definition is resolved here, including the one named
            // "external" declared below.
            koinScope.getAll<DeeplinkNavigator>().forEach { navigator ->
                val types = navigator.getDeeplinkTypes()
                // Navigators that report no deeplink types are left out of the registry.
                if (types.isNotEmpty()) {
                    register(types, navigator)
                }
            }
        }
    }

    //─────────────────────────────────────────
    // 2. BridgeRegistry — collects all BridgeHandler implementations
    //─────────────────────────────────────────
    single {
        val koinScope = this
        BridgeRegistry().apply {
            // Every BridgeHandler definition is registered, including the one named "core"
            // declared below; none are filtered.
            koinScope.getAll<BridgeHandler>().forEach { handler ->
                register(handler)
            }
        }
    }

    //─────────────────────────────────────────
    // 3. External Deeplink Navigator
    //─────────────────────────────────────────
    single<DeeplinkNavigator>(named("external")) {
        DeeplinkHandler()
    }

    //─────────────────────────────────────────
    // 4. Core Bridge
    //─────────────────────────────────────────
    single<BridgeHandler>(named("core")) {
        CoreBridge()
    }

    //─────────────────────────────────────────
    // 5. Push messages — MessagingComponent sends each push as a MessageEvent to every handler
    //    that takes it
    //─────────────────────────────────────────
    single<BridgeHandler>(named("push")) {
        PushCommandHandler()
    }
}
