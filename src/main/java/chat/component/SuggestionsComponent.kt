/*
 * Turns typed mention or hashtag fragments into suggestion lists for a chat input. insertText
 * pushes each MetaText into a shared flow, and suggestions debounces that flow and drops repeats.
 * For each new value it cancels any unfinished lookup, then searches users and tags or reads the
 * funnel stages. Stages come from stagesFlow, which follows the chat's deal stage and keeps the
 * funnel containing it.
 */
package chat.component

import android.content.Context
import app.chat2.ChatRepository
import app.config.AppSettings
import app.di2.tokenId
import app.items3.DecoratedItem
import app.mention.MentionItem
import app.mention.StageHashtagItem
import app.repository2.FunnelRepository
import co.quateto.core.model.crm.Stage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SuggestionsComponent(
    private val userId: Long,
    private val componentScopeProvider: JobScopeHolder,
) : ThreadInputHandler, KoinComponent {

    private val crmApi: FunnelRepository by inject()
    private val chatRepository: ChatRepository by inject()
    private val funnelRepository: AppSettings by inject()
    private val context: Context by inject()
    /**
     * Replay of one lets a collector that subscribes after insertText still get the latest
     * fragment; a null value falls to the else branch and yields an empty list.
     */
    private val metaTextFlow: MutableSharedFlow<MetaText?> = MutableSharedFlow(replay = 1)

    // Stages of the funnel that contains the chat's current stage
    private val stagesFlow: SharedFlow<List<Stage>> = chatRepository
        .observeDealStage(userId)
        .distinctUntilChanged()
        .flatMapLatest { stageId ->
            crmApi
                .funnelsFlow()
                .map { result ->
                    result.data
                        .orEmpty()
                        .firstOrNull { funnel ->
                            funnel.stages.any { it.id == stageId }
                        }
                        ?.stages
                        .orEmpty()
                }
        }
        .shareIn(componentScopeProvider.dispatcher(), SharingStarted.Eagerly, 1)

    override val suggestions: Flow<List<DecoratedItem<*>>> = metaTextFlow
        .debounce(250L)
        .distinctUntilChanged()
        .transformLatest { metaText ->
            when (metaText) {
                is MetaText.MentionText -> {
                    val result = chatRepository.searchUsers(userId, metaText.body)
                    val currentUserId = funnelRepository.settingsService.tokenId()
                    // Users are kept unique by id, and the one matching the current token id is
                    // removed so nobody is offered to mention themselves.
                    val users = result.data
                        .orEmpty()
                        .asSequence()
                        .distinctBy { it.id }
                        .filter { it.id != currentUserId }
                        .map { MentionItem.fromUser(it, metaText) }
                        .toList()
                    val tags = chatRepository
                        .fetchChatMembersWithTags(userId)
                        .data?.groupTags.orEmpty()
                        .filter { it.name.equals(metaText.body.replace("_", " "), ignoreCase = true) }
                        .map { MentionItem.fromTag(it, metaText, context) }
                    // User suggestions come first, then tags.
                    emit(users + tags)
                }

                is MetaText.HashtagText -> {
                    // Suspends until stagesFlow has emitted once; an empty list results when no
                    // funnel contains the chat's stage.
                    val stages = stagesFlow.first()
                    emit(stages.map { StageHashtagItem(it, metaText) })
                }

                else -> emit(emptyList())
            }
        }

    override fun insertText(text: MetaText?) {
        componentScopeProvider.dispatcher().launch {
            metaTextFlow.emit(text)
        }
    }
}
