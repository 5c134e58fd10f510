/*
 * Declares Koin singletons for JSON serialization, preferences, app settings, status providers,
 * repositories and per-type in-memory caches. Each single is built lazily on its first lookup and
 * then reused for the rest of the Koin application's lifetime. The definitions that need a Context
 * take it from androidContext(), so Koin must be started with an Android context before any of
 * them is resolved. The caches differ only by their type qualifier, so a consumer must request one
 * with the same named<T>() used here.
 */
package app.di8

import android.content.SharedPreferences
import android.preference.PreferenceManager
import app.config.AppSettings
import app.gson.createDefaultGson
import app.calls.CallsRepository
import app.chat2.ChatRepository
import app.chat2.MessageRepository
import app.chat2.ThreadRepository
import app.notifications.NotificationProvider
import app.companies.ProfileRepository
import app.organization.OrganizationRepository
import app.repository.EmailRepository
import app.repository2.AssignedRepository
import app.repository2.BootstrapRepository
import app.repository2.CustomTagRepository
import app.repository2.FunnelRepository
import app.tasks.TaskRepository
import app.user.UserRepository
import cache.CacheFactory
import cache.LongKeyCache
import client.repository.ClientRepository
import co.quateto.core.misc.CounterProvider
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.misc.TypingProvider
import co.quateto.core.model.Chat
import co.quateto.core.model.MeetingRoom
import co.quateto.core.model.Task
import co.quateto.core.model.crm.Color
import co.quateto.core.model.crm.Funnel
import com.belbero.model.contact.Client
import com.belbero.model.note.Note
import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import com.google.gson.Gson
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import xj.NoteRepository

val StorageModule = module {

    // Every consumer that injects Gson receives this one shared instance.
    single<Gson> {
        createDefaultGson()
    }

    single<android.content.SharedPreferences> {
        // androidContext() fails if Koin was started without an Android context; the default
        // preferences file of that context is used.
        PreferenceManager.getDefaultSharedPreferences(androidContext())
    }
    // The constructor argument is resolved by type from the Koin graph, so that type needs exactly
    // one unqualified definition.
    single { AppSettings(get()) }
    single { CounterProvider() }
    // CoreModule exposes this same instance as CoreMarker, so lookups by either type return one
    // object.
    single { NotificationProvider(androidContext(), get()) }
    single { TypingProvider() }
    single { OnlineProvider() }

    // Repositories; each reads through the in-memory cache of its entity type below.
    single { UserRepository() }
    // These repositories take no constructor arguments; each is created on first request and then
    // shared.
    single { ChatRepository() }
    single { MessageRepository() }
    single { ThreadRepository() }
    single { FunnelRepository() }
    single { ClientRepository() }
    single { CallsRepository() }
    single { TaskRepository() }
    single { CustomTagRepository() }
    single { NoteRepository() }
    single { AssignedRepository() }
    single { BootstrapRepository() }
    single { ProfileRepository() }
    single { OrganizationRepository() }
    single { EmailRepository() }

    // Caches, one per model type, found by the type qualifier (named<T>()). -1: entries never
    // expire and the capacity is cache2k's default.
    single<LongKeyCache<User>>(named<User>()) { CacheFactory.create(User::class, -1L, -1L) }
    // Generic arguments are erased, so every LongKeyCache<T> has the same class key, and without
    // named<T>() these definitions would collide.
    single<LongKeyCache<Chat>>(named<Chat>()) { CacheFactory.create(Chat::class, -1L, -1L) }
    single<LongKeyCache<MeetingRoom>>(named<MeetingRoom>()) { CacheFactory.create(MeetingRoom::class, -1L, -1L) }
    single<LongKeyCache<Funnel>>(named<Funnel>()) { CacheFactory.create(Funnel::class, -1L, -1L) }
    single<LongKeyCache<Color>>(named<Color>()) { CacheFactory.create(Color::class, -1L, -1L) }
    single<LongKeyCache<Client>>(named<Client>()) { CacheFactory.create(Client::class, -1L, -1L) }
    single<LongKeyCache<Task>>(named<Task>()) { CacheFactory.create(Task::class, -1L, -1L) }
    single<LongKeyCache<Tag>>(named<Tag>()) { CacheFactory.create(Tag::class, -1L, -1L) }
    single<LongKeyCache<Note>>(named<Note>()) { CacheFactory.create(Note::class, -1L, -1L) }
}
