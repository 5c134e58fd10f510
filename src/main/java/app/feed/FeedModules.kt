package app.feed

import app.feed3.FeedFilterScreen
import app.feed3.FeedViewModel
import app.navigation.DeeplinkNavigator
import co.quateto.core.model.FeedKindFilter
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

public val feedModule: Module = module {
    // Builds a new screen on every resolution, using the filter passed as a parameter.
    factory { (filter: FeedKindFilter) -> FeedFilterScreen(filter = filter) }
    // The view model lives in a scope named after its class and is cleared when that scope closes
    scope(named(FeedViewModel::class.java.name)) {
        scoped { FeedViewModel() } onClose { it?.cancelAll() }
    }
    // Resolving this requires the "feed" qualifier; an unqualified lookup will not find it.
    single<DeeplinkNavigator>(named("feed")) {
        FeedDeeplinkFeature()
    }
}
