package app.chat.di

import app.chat.discussion.DiscussionDetailsScreen
import app.chat.search2.ChatSearchScreen
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.screens.ChatInfoScreen
import app.screens.DiscussionScreen
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

/**
 * Opens what the chat screen's menu asks for: a discussion's details, and the chat's info (its
 * messages, files and links, searchable).
 */
object ChatLinksNavigator : DeeplinkNavigator {
    override fun navigateTo(router: Router, deeplink: Deeplink) {
        when (deeplink) {
            is DiscussionScreen -> router.navigate(DiscussionDetailsScreen(deeplink.id))
            is ChatInfoScreen -> router.navigate(ChatSearchScreen(deeplink.id))
        }
    }

    override fun getDeeplinkTypes(): Array<out KClass<out Deeplink>> =
        arrayOf(DiscussionScreen::class, ChatInfoScreen::class)
}
