package messenger

import android.content.Context
import androidx.core.util.PatternsCompat
import app.chat.MessageSender
import app.message.actions.DefaultMessageService
import app.message.actions.MessageService
import app.navigation.DeeplinkNavigator
import app.navigation.NavScreen
import app.navigation.navigationScope
import chat.component.ChatComponents
import cache.CacheFactory
import com.belbero.model.message.Message
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import java.util.regex.Pattern

// "(?<!\\.)@" - not started from "."
// "(?=[^\\p{L}\\p{Nd}]|$)" - followed by a character that is neither a letter nor a digit,
//              or by the end of the input sequence
val mentionPattern: Pattern = Pattern.compile("(?<!\\.)@([\\p{L}\\p{Nd}_][\\p{L}\\p{Nd}_]+)(?=[^\\p{L}\\p{Nd}]|$)")
/**
 * \B requires # to follow a non-word character or input start, so "a#b" is skipped; (?!;) stops a
 * match ending right before a semicolon.
 */
val hashtagPattern: Pattern = Pattern.compile("\\B(#[_\\d\\p{L}]+)(?!;)")
/**
 * Starts with +7 or 8, then ten digits grouped 3-3-2-2 with optional separators, e.g. "+7 (912)
 * 345-67-89".
 */
val phonePattern: Pattern = Pattern.compile("(\\+7|8) ?[(-]?\\d{3}[)-]?\\s?[ -]?\\d{3}[ -]?\\d{2}[ -]?\\d{2}")
val mentionPrefix = "mention:"
val hashtagPrefix = "hashtag:"
val telPrefix = "tel:"
val urlPrefix = "url:"
val mailtoPrefix = "mailto:"

/**
 * linkifyModule can be read before its declaration because it is a getter without a backing field;
 * each read builds a new Module.
 */
val linkifyModules: List<Module> = linkifyModule + ChatComponents.modules

private val linkifyModule: Module get() = module {

  /* Deeplink navigator of the messenger */
  single<DeeplinkNavigator>(named("messenger")) { DeeplinkHandler }
  /* [MessageSender] instance holder, created at start */
  single(createdAtStart = true) { MessageSender() }

  single {
    val context: Context = get()

    gm.e_2.a(context)
      .b(PreLinkifyPlugin())
      .b(km.a_2.m())
      /* Mentions like @name */
      .b(TextLinkifier(mentionPattern, mentionPrefix))
      /* Hashtags like #tag */
      .b(TextLinkifier(hashtagPattern, hashtagPrefix))
      /* Phone links */
      .b(TextLinkifier(phonePattern, telPrefix))
      /* Standard web link support */
      .b(TextLinkifier(PatternsCompat.WEB_URL, urlPrefix))
      /* Mail link support */
      .b(TextLinkifier(PatternsCompat.EMAIL_ADDRESS, mailtoPrefix))
      .b(PostLinkifyPlugin())
      .b(gm.s_2.m())
      .a()
  }
  /* Message Service instance */
  factory<MessageService> { DefaultMessageService() }
  factory<SenderComponent> { CommonSenderComponent() }
  /* Chat ViewModel instance */
  factory { (chatId: Long, threadId: Long, title: String, items: List<*>, messageId: Long) ->
    val chatScope = getScope(ChatComponents.componentKey(chatId))
    // Parameters are destructured by position, and the per-chat scope for chatId must already
    // exist or getScope fails.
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
 * Uses the same componentKey as the ChatViewModel factory, so both refer to one scope per chatId.
 */
fun NavScreen.chatScope(chatId: Long): Scope =
  navigationScope(ChatComponents.componentKey(chatId), logger = ChatComponents.logger)
