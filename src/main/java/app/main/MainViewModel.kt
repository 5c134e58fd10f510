/*
 * Starts the counter provider, then launches two independent coroutines in the host's scope: one
 * sends the push registration token, the other fetches the current user's chats and publishes them
 * as direct share targets. Neither coroutine is awaited, so the four count flows taken from the
 * counter provider are set during construction whether or not the fetches have finished.
 */
package app.main

import android.content.Context
import app.chat2.ChatRepository
import app.config.AppSettings
import app.navigation.TaggedCoroutineHost
import app.repository2.BootstrapRepository
import co.quateto.core.misc.CounterProvider
import co.quateto.core.misc.SharingHandler
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class MainViewModel : TaggedCoroutineHost() {
    private val settingsService by inject<CounterProvider>()
    private val configService by inject<BootstrapRepository>()
    private val bookingService by inject<ChatRepository>()
    private val billingService by inject<AppSettings>()
    private val contextProvider by inject<Context>()
    val chatCount: Flow<Int>
    val taskCount: Flow<Int>
    val noticeCount: Flow<Int>
    val alertCount: Flow<Int>

    init {
        settingsService.start()

        scope.launch {
            configService.sendPushRegistrationToken()
        }

        scope.launch {
            val userId = billingService.settingsService.readCurrent().id

            // The fetch is capped at the maximum number of shortcuts SharingHandler reports for
            // this context.
            val response = bookingService.fetchChats(
                limit = SharingHandler.getMaxShortcutCount(contextProvider),
                label = listOf(userId)
            )

            // A chat is dropped only when it is a channel the user neither owns nor manages; for
            // example, a channel with another ownerId and userId absent from managerIds is
            // removed, while non-channel chats always stay. A null data list leaves targets null
            // and nothing is set.
            val targets = response.data?.filter {
                // Filter out channel chats unless the owner is me or I'm in the managerIds list
                !(it.channel && it.ownerId != userId && !(it.managerIds.contains(userId)))
            }
            if (!targets.isNullOrEmpty()) {
                SharingHandler.setDirectTargets(contextProvider, targets)
            }
        }


        chatCount = settingsService.getDiscussionCount()
        taskCount = settingsService.getThreadCount()
        noticeCount = settingsService.getDealCount()
        alertCount = settingsService.getTasksCount()
    }

    var isStarted = true;
}
