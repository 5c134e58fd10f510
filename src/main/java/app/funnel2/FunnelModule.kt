/*
 * Registers the funnel feature's view models with Koin and exposes the funnel deeplink handler
 * under the "funnel" qualifier.
 */
package app.funnel2

import app.funnel.fields.FunnelFieldsViewModel
import app.dortanex.DortaNexViewModel
import app.navigation.DeeplinkNavigator
import funnel.create.CreateFunnelViewModel
import funnel.screen.FunnelViewModel
import funnel.stage.StageViewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

val module: Module = module {
    // A factory builds a new view model on each lookup, taking its id from the caller's
    // parameters.
    factory { (id: Long) -> FunnelViewModel(id) }
    factory { CreateFunnelViewModel() }
    factory { (id: Long) -> DortaNexViewModel(id) }
    // The parameters are destructured by position, so callers must pass the first id before the
    // second.
    factory { (firstId: Long, secondId: Long) -> StageViewModel(firstId, secondId) }
    factory { (id: Long) -> FunnelFieldsViewModel(id) }

    single<DeeplinkNavigator>(named("funnel")) { FunnelDeeplinkHandler }
}
