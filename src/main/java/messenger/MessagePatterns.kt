/*
 * Defines the regular expressions and prefix strings used to link message text, plus the Koin
 * module that wires the messenger: a deeplink navigator, the message sender, a Markwon renderer
 * with one link-pattern plugin per pattern, message services, the chat view model and a message
 * cache. linkifyModules joins that module with the chat component modules, and chatScope returns
 * the per-chat scope under the same key the view-model factory looks up.
 */
package messenger

import android.content.Context
import android.net.Uri
import androidx.core.util.PatternsCompat
import app.chat.MessageSender
import app.message.actions.DefaultMessageService
import app.message.actions.MessageService
import app.navigation.DeeplinkNavigator
import app.navigation.NavScreen
import app.navigation.koinScope
import chat.component.ChatComponents
import cache.CacheFactory
import com.belbero.model.message.Message
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import sender.CommonSenderComponent
import sender.SenderComponent
import java.util.regex.Pattern
import io.noties.markwon.Markwon
import io.noties.markwon.SoftBreakAddsNewLinePlugin
import io.noties.markwon.movement.MovementMethodPlugin
import ui.markdown.BlockTypesPlugin
import ui.markdown.LinkPatternPlugin
import ui.markdown.LinkPlugin

// "(?<!\\.)@" - not started from "."
// "(?=[^\\p{L}\\p{Nd}]|$)" - followed by a character that is neither a letter nor a digit,
//              or by the end of the input sequence
val mentionPattern: Pattern = Pattern.compile("(?<!\\.)@([\\p{L}\\p{Nd}_][\\p{L}\\p{Nd}_]+)(?=[^\\p{L}\\p{Nd}]|$)")
val hashtagPattern: Pattern = Pattern.compile("\\B(#[_\\d\\p{L}]+)(?!;)")
/**
 * Matches two leading forms followed by digit groups of 3, 3, 2 and 2, with optional spaces,
 * dashes or brackets between the groups.
 */
val phonePattern: Pattern = Pattern.compile("(\\+7|8) ?[(-]?\\d{3}[)-]?\\s?[ -]?\\d{3}[ -]?\\d{2}[ -]?\\d{2}")
/**
 * Each prefix below is paired with one pattern in the Markwon setup, for example mentionPattern
 * with mentionPrefix.
 */
val mentionPrefix = "mention:"
val hashtagPrefix = "hashtag:"
val telPrefix = "tel:"
val urlPrefix = "url:"
val mailtoPrefix = "mailto:"

/**
 * Because linkifyModule is a getter with no backing field, this read works despite its later
 * declaration and builds a fresh Module once here.
 */
val linkifyModules: List<Module> = linkifyModule + ChatComponents.modules

private val linkifyModule: Module get() = module {

  /* Deeplink navigator of the messenger */
  single<DeeplinkNavigator>(named("messenger")) { DeeplinkHandler }
  /* [MessageSender] instance holder, created at start */
  single(createdAtStart = true) { MessageSender() }

  // A single shared Markwon instance built with the Android Context resolved from Koin, so a
  // Context definition must be registered.
  single {
    val context: Context = get()

    Markwon.builder(context)
      .usePlugin(BlockTypesPlugin())
      .usePlugin(MovementMethodPlugin.create())
      /* Mentions like @name */
      .usePlugin(LinkPatternPlugin(mentionPattern, mentionPrefix))
      /* Hashtags like #tag */
      .usePlugin(LinkPatternPlugin(hashtagPattern, hashtagPrefix))
      /* Phone links */
      .usePlugin(LinkPatternPlugin(phonePattern, telPrefix))
      /* Standard web link support */
      .usePlugin(LinkPatternPlugin(PatternsCompat.WEB_URL, urlPrefix))
      /* Mail link support */
      .usePlugin(LinkPatternPlugin(PatternsCompat.EMAIL_ADDRESS, mailtoPrefix))
      .usePlugin(LinkPlugin())
      .usePlugin(SoftBreakAddsNewLinePlugin.create())
      .build()
  }
  /* Message Service instance */
  factory<MessageService> { DefaultMessageService() }
  // factory gives each request its own instance, unlike the single definitions above.
  factory<SenderComponent> { CommonSenderComponent() }
  /* Chat ViewModel instance */
  factory { (chatId: Long, threadId: Long, title: String?, items: List<Uri>?, messageId: Long) ->
    val chatScope = getScope(ChatComponents.componentKey(chatId))
    // Callers must pass chatId, threadId, title, items and messageId in this order, and the
    // remaining dependencies come from the chat's own scope.
    ChatViewModel(
      chatId,
      threadId,
      title,
      items,
      messageId,
      chatScope.get { parametersOf(chatId, threadId) },
      chatScope.get(),
      chatScope.get(),
      chatScope.get { parametersOf(chatId) },
      chatScope.get { parametersOf(chatId) }
    )
  }
  /* Message Store Cache instance */
  single(named<Message>()) { CacheFactory.create(Message::class, 600L, 400L) }
}

/**
 * Uses the same ChatComponents.componentKey(chatId) key as the view-model factory, so both address
 * the same per-chat scope.
 */
fun NavScreen.chatScope(chatId: Long): Scope =
  koinScope(ChatComponents.componentKey(chatId), ChatComponents.logger)
