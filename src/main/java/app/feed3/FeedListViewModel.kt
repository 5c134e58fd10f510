package app.feed3

import app.navigation.Deeplink
import app.navigation.NavScreen
import com.bluelinelabs.conductor.Router

/**
 * The list model of one feed page; the same as [FeedFilterScreen].
 */
typealias FeedListViewModel = FeedFilterScreen

/**
 * Opens what a feed row's click names (chat, client or task deeplink).
 */
internal fun NavScreen.handleItemEvent(click: Deeplink, router: Router) = navigateTo(click, router)
