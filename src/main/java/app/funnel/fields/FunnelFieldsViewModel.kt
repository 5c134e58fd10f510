/*
 * Shows one funnel's deal properties as selectable items, each marked by whether the funnel shows
 * it, follows them with a linked prompt, and saves the chosen set. Loading runs at construction
 * and again on each deals properties-updated event from the socket client. Each successful run
 * replaces fieldItems and clears loading. saveChanges reads the items, sends the selected ids,
 * then closes the popup or emits a toast on events.
 */
package app.funnel.fields

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import co.quateto.core.model.PropertiesUpdatedEvent
import com.belbero.model.properties.EntityType
import com.belbero.networking.LoadResult
import app.config.AppFeatures
import app.config.AppSettings
import listitems.PropertyItem
import funnel.R
import app.items3.DecoratedItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.deals.list.LinkifyTextItem
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import org.koin.core.component.inject
import popup.ClosePopup2
import app.repository2.FunnelRepository
import app.selection.UserSelectionRequest
import app.route.SocketClient
import app.ui3.ToastMessage
import app.ui.NoUnderlineUrlSpan
import app.ui.awaitFirst

class FunnelFieldsViewModel(private val funnelId: Long) : TaggedCoroutineHost() {
    /**
     * One-shot results for the UI, such as error toasts from saving.
     */
    val events = MutableSharedFlow<RequestResult>()

    private val settings: AppSettings by inject()
    private val funnelRepository: FunnelRepository by inject()
    private val eventBus: SocketClient by inject()
    private val context: Context by inject()
    val fieldItems = MutableStateFlow<List<DecoratedItem<*>>>(emptyList())
    val loading = MutableStateFlow(true)

    init {
        loadProperties()
        // Reload when the deal properties change elsewhere
        eventBus.listenOn(scope) { event ->
            if (event is PropertiesUpdatedEvent && event.trackable.entityType == EntityType.DEAL) {
                loadProperties()
            }
        }
    }

    /**
     * Two lines of text, where only the second line becomes a bold link to the deal fields screen.
     */
    private fun buildPrompt(): LinkifyTextItem {
        val builder = SpannableStringBuilder()
        builder.append(context.getString(R.string.funnel_fields_prompt))
        builder.append("\n")
        val prompt = context.getString(R.string.funnel_fields_prompt_link)
        builder.append(prompt)
        // The span range is exactly the appended link text: with a 30-character builder and a
        // 10-character link, both spans cover 20 to 30.
        builder.setSpan(
            NoUnderlineUrlSpan("${AppFeatures.scheme}://fields/deal"), builder.length - prompt.length,
            builder.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            StyleSpan(Typeface.BOLD), builder.length - prompt.length,
            builder.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // Copying into a SpannedString freezes the text so later edits to the builder cannot reach
        // the item.
        val text = SpannedString(builder)
        return LinkifyTextItem(text)
    }

    private fun loadProperties() = scope.launch(Dispatchers.Main) {
        val allProperties = settings.contactRepository.propertiesOf(EntityType.DEAL, true)
        // An unknown funnel ends the run with no update, so loading stays true if this happens on
        // the first load.
        val funnel = funnelRepository.getFunnelById(funnelId) ?: return@launch
        val all = allProperties.map {
            PropertyItem(it, funnel.isPropertyVisible(it.id)).setDivider(true)
        }
        // Every item gets a divider, then the first swaps its divider for a bottom shadow.
        all.firstOrNull()?.setDivider(false)?.setBottomShadow()
        fieldItems.value = all + buildPrompt()
        loading.value = false
    }

    /**
     * NonCancellable lets the save finish even if the scope is cancelled while the popup closes.
     */
    fun saveChanges() = scope.launch(Dispatchers.Main + NonCancellable) {
        val visible =
            fieldItems.awaitFirst().filterIsInstance<PropertyItem>().filter { it.isSelected }.map { it.property.id }
        // Any other result is ignored.
        when (val result = funnelRepository.editFunnelVisibleProperties(funnelId, visible)) {
            is LoadResult.Success -> ClosePopup2.run(UserSelectionRequest)
            is LoadResult.Failure -> events.emit(ToastMessage(text = result.message))
            else -> Unit
        }
    }
}
