package app.di8

import android.app.PendingIntent
import android.content.Context
import co.quateto.core.MainActivity
import co.quateto.core.R
import co.quateto.core.api.ApiV3Service
import co.quateto.core.misc.CounterProvider
import com.google.gson.Gson
import com.belbero.model.bootstrap.IdToken
import app.network.AuthTokenInterceptor
import app.network.OfflineInterceptor
import app.network.PlatformHeaderInterceptor
import app.network.RetryInterceptor
import io.ktor.client.plugins.ResponseException
import java.util.concurrent.TimeUnit
import app.gson.GsonFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.ApiCallAdapterFactory
import network.AppAuthenticator
import app.config.AppSettings
import app.route.SocketClient
import app.route.SocketHandler
import app.parcel.BlockingState

object ApiModuleHolder{
    @JvmStatic
    val module: dr.a_2 = jr.b_2.b {
        // Every definition in this module uses the Singleton kind.
        val kind = ar.d_2.Singleton
        val scopeRegistry = gr.c_2.e

        val loggingDefinition = ar.a_2(scopeRegistry.a(), ep.a_2::class, null, {
            val interceptor = ep.a_2(object : ep.a_2.b_2 {
                override fun a(message: String) {
                    xr.a_2.a(message)
                }
            })
            interceptor.c(ep.a_2.a_3.BODY)
            interceptor
        }, kind, emptyList())
        val loggingMapping = ar.b_2.a(loggingDefinition.c(), null, scopeRegistry.a())
        val loggingFactory = br.e_2(loggingDefinition)
        this.g(loggingMapping, loggingFactory)
        if (this.a()) {
            this.b().add(loggingFactory)
        }
        Pair(this, loggingFactory)

        val authTokenDefinition = ar.a_2(scopeRegistry.a(), AuthTokenInterceptor::class, null, {
            AuthTokenInterceptor(this.g<AppSettings>(AppSettings::class, null, null))
        }, kind, emptyList())
        val authTokenMapping = ar.b_2.a(authTokenDefinition.c(), null, scopeRegistry.a())
        val authTokenFactory = br.e_2(authTokenDefinition)
        this.g(authTokenMapping, authTokenFactory)
        if (this.a()) {
            this.b().add(authTokenFactory)
        }
        Pair(this, authTokenFactory)

        val retryDefinition = ar.a_2(scopeRegistry.a(), RetryInterceptor::class, null, {
            RetryInterceptor(3)
        }, kind, emptyList())
        val retryMapping = ar.b_2.a(retryDefinition.c(), null, scopeRegistry.a())
        val retryFactory = br.e_2(retryDefinition)
        this.g(retryMapping, retryFactory)
        if (this.a()) {
            this.b().add(retryFactory)
        }
        Pair(this, retryFactory)

        val platformHeaderDefinition = ar.a_2(scopeRegistry.a(), PlatformHeaderInterceptor::class, null, {
            PlatformHeaderInterceptor()
        }, kind, emptyList())
        val platformHeaderMapping = ar.b_2.a(platformHeaderDefinition.c(), null, scopeRegistry.a())
        val platformHeaderFactory = br.e_2(platformHeaderDefinition)
        this.g(platformHeaderMapping, platformHeaderFactory)
        if (this.a()) {
            this.b().add(platformHeaderFactory)
        }
        Pair(this, platformHeaderFactory)

        val offlineDefinition = ar.a_2(scopeRegistry.a(), OfflineInterceptor::class, null, {
            OfflineInterceptor(pq.b_2.a(this))
        }, kind, emptyList())
        val offlineMapping = ar.b_2.a(offlineDefinition.c(), null, scopeRegistry.a())
        val offlineFactory = br.e_2(offlineDefinition)
        this.g(offlineMapping, offlineFactory)
        if (this.a()) {
            this.b().add(offlineFactory)
        }
        Pair(this, offlineFactory)

        val authenticatorDefinition = ar.a_2(scopeRegistry.a(), AppAuthenticator::class, null, {
            AppAuthenticator(this.g<Context>(Context::class, null, null))
        }, kind, emptyList())
        val authenticatorMapping = ar.b_2.a(authenticatorDefinition.c(), null, scopeRegistry.a())
        val authenticatorFactory = br.e_2(authenticatorDefinition)
        this.g(authenticatorMapping, authenticatorFactory)
        if (this.a()) {
            this.b().add(authenticatorFactory)
        }
        Pair(this, authenticatorFactory)

        val captureDefinition = ar.a_2(scopeRegistry.a(), ya.b_2::class, null, {
            ya.b_2.a_2(this.g<Context>(Context::class, null, null))
                    .c(ya.a_2(this.g<Context>(Context::class, null, null)))
                    .d(250000L)
                    .e(emptySet())
                    .a(false)
                    .b()
        }, kind, emptyList())
        val captureMapping = ar.b_2.a(captureDefinition.c(), null, scopeRegistry.a())
        val captureFactory = br.e_2(captureDefinition)
        this.g(captureMapping, captureFactory)
        if (this.a()) {
            this.b().add(captureFactory)
        }
        Pair(this, captureFactory)

        // The "api" and "socket" qualifiers keep two registrations of qo.a0_2 apart. The lookups
        // in the ApiV3Service and SocketClient definitions must use the same strings, or they
        // resolve the wrong client or none.
        val apiQualifier = fr.b_2.b("api")
        val apiClientDefinition = ar.a_2(scopeRegistry.a(), qo.a0_2::class, apiQualifier, {
            val builder = qo.a0_2.a_2()
            val unit = TimeUnit.SECONDS
            // Each of the three durations is 10 seconds for the API client.
            builder.R(10L, unit)
                    .P(10L, unit)
                    .e(10L, unit)
                    .c(this.g<qo.b_2>(AppAuthenticator::class, null, null))
                    .b(this.g<qo.x_2>(AuthTokenInterceptor::class, null, null))
                    .b(this.g<qo.x_2>(PlatformHeaderInterceptor::class, null, null))
                    .b(this.g<qo.x_2>(ep.a_2::class, null, null))
                    .a(this.g<qo.x_2>(ya.b_2::class, null, null))
                    .d()
        }, kind, emptyList())
        val apiClientMapping = ar.b_2.a(apiClientDefinition.c(), apiQualifier, scopeRegistry.a())
        val apiClientFactory = br.e_2(apiClientDefinition)
        this.g(apiClientMapping, apiClientFactory)
        if (this.a()) {
            this.b().add(apiClientFactory)
        }
        Pair(this, apiClientFactory)

        val socketQualifier = fr.b_2.b("socket")
        val socketHttpClientDefinition = ar.a_2(scopeRegistry.a(), qo.a0_2::class, socketQualifier, {
            val builder = qo.a0_2.a_2()
            val unit = TimeUnit.SECONDS
            // The socket client uses 5 seconds for each duration, half the API client's.
            builder.P(5L, unit)
                    .R(5L, unit)
                    .e(5L, unit)
                    .Q(true)
                    .a(this.g<qo.x_2>(ep.a_2::class, null, null))
                    .a(this.g<qo.x_2>(ya.b_2::class, null, null))
                    .d()
        }, kind, emptyList())
        val socketHttpClientMapping = ar.b_2.a(socketHttpClientDefinition.c(), socketQualifier, scopeRegistry.a())
        val socketHttpClientFactory = br.e_2(socketHttpClientDefinition)
        this.g(socketHttpClientMapping, socketHttpClientFactory)
        if (this.a()) {
            this.b().add(socketHttpClientFactory)
        }
        Pair(this, socketHttpClientFactory)

        val apiServiceDefinition = ar.a_2(scopeRegistry.a(), ApiV3Service::class, null, {
            val context = pq.b_2.a(this)
            // Must match the qualifier the "api" client was registered under.
            val clientQualifier = fr.b_2.b("api")
            val client = this.g<qo.a0_2>(qo.a0_2::class, clientQualifier, null)
            // Builds its own Gson through GsonFactory instead of resolving the Gson that
            // SocketClient receives, so the two may be configured differently.
            val gson: Gson = GsonFactory.create()
            // The trailing slash keeps relative paths under the version prefix: <base_url>/api/v3/
            // plus "users" resolves to <base_url>/api/v3/users, while without it "v3" would be
            // replaced.
            qr.t_2.b_2()
                    .b(context.getString(R.string.base_url) + "/api/v3/")
                    .f(client)
                    .a(rr.a_2.f(gson))
                    .a(ApiCallAdapterFactory())
                    .d()
                    .b(ApiV3Service::class.java)
        }, kind, emptyList())
        val apiServiceMapping = ar.b_2.a(apiServiceDefinition.c(), null, scopeRegistry.a())
        val apiServiceFactory = br.e_2(apiServiceDefinition)
        this.g(apiServiceMapping, apiServiceFactory)
        if (this.a()) {
            this.b().add(apiServiceFactory)
        }
        Pair(this, apiServiceFactory)

        val ktorClientDefinition = ar.a_2(scopeRegistry.a(), zk.a_2::class, null, definition@{
            val idTokenStore = this.g<ai.b_2>(ai.b_2::class, null, null)
            val context = pq.b_2.a(this)
            zk.c_2.a(dl.a_2.a) {
                this.b {
                    this.c(this@definition.g<qo.x_2>(ya.b_2::class, null, null))
                }
                el.k_2.b(this) {
                    // On a matching error status, reopen MainActivity on the main thread
                    this.d { cause, _ ->
                        if (cause is ResponseException && cause.a().g() == ol.w_2.c.T()) {
                            withContext(Dispatchers.Main) {
                                // Request code 0 with FLAG_UPDATE_CURRENT means repeated errors
                                // reuse one PendingIntent and replace its extras rather than
                                // creating new ones.
                                PendingIntent.getActivity(
                                        context,
                                        0,
                                        MainActivity.createIntent(context, BlockingState(), true),
                                        PendingIntent.FLAG_UPDATE_CURRENT or qj.b_2.a()
                                ).send()
                            }
                        }
                    }
                }
                this.h(fl.a_2.b) {
                    sl.a_2.b(this, ii.b_2.a())
                }
                this.h(gl.g_2.d) {
                    this.d(gl.b_2.INFO)
                    this.e(gl.f_2.a(gl.d_2.a))
                }
                el.d_2.a(this) {
                    jl.e_2.a(this) {
                        // X-Multipart is only a marker: it is removed before sending. Such
                        // requests skip the header set in the else branch, which every other
                        // request receives.
                        if (this.e("X-Multipart")) {
                            this.n("X-Multipart")
                        } else {
                            this.o(ol.p_2.a.h(), ol.c_2.a_2.a.a().toString())
                        }
                        // Fixed values sent on every request from this client, whatever the auth
                        // state.
                        this.o("x-version", "3.3")
                        this.o("platform", "android")
                        this.o("x-api", "true")
                        // The stored value must be an IdToken. Destructuring yields the auth id,
                        // auth token and id token in that order, and the cast throws if the store
                        // holds any other type.
                        val (authId, authToken, idToken) = idTokenStore.d() as IdToken
                        // Prefer the bearer id token; otherwise send the auth id and token
                        if (idToken.isNotEmpty()) {
                            this.o("Authorization", "Bearer $idToken")
                        } else {
                            // With no id token, an id of zero or less and an empty token are each
                            // left out. So with none of the three credentials, no auth header is
                            // sent at all.
                            if (authId > 0L) {
                                this.o("x-auth-id", authId.toString())
                            }
                            if (authToken.isNotEmpty()) {
                                this.o("x-auth-token", authToken)
                            }
                        }
                    }
                    // Must stay equal to the base path given to ApiV3Service so both clients reach
                    // the same endpoints.
                    this.d(context.getString(R.string.base_url) + "/api/v3/")
                }
            }
        }, kind, emptyList())
        val ktorClientMapping = ar.b_2.a(ktorClientDefinition.c(), null, scopeRegistry.a())
        val ktorClientFactory = br.e_2(ktorClientDefinition)
        this.g(ktorClientMapping, ktorClientFactory)
        if (this.a()) {
            this.b().add(ktorClientFactory)
        }
        Pair(this, ktorClientFactory)

        val socketClientDefinition = ar.a_2(scopeRegistry.a(), SocketClient::class, null, {
            val baseUrl = pq.b_2.a(this).getString(R.string.base_url)
            // Must match the qualifier the "socket" client was registered under.
            val clientQualifier = fr.b_2.b("socket")
            val client = this.g<qo.a0_2>(qo.a0_2::class, clientQualifier, null)
            val gson = this.g<Gson>(Gson::class, null, null)
            val settings = this.g<AppSettings>(AppSettings::class, null, null)
            val counterProvider = this.g<CounterProvider>(CounterProvider::class, null, null)
            val socketHandler = this.g<SocketHandler>(SocketHandler::class, null, null)
            SocketClient(baseUrl, client, settings, gson, counterProvider, socketHandler)
        }, kind, emptyList())
        val socketClientMapping = ar.b_2.a(socketClientDefinition.c(), null, scopeRegistry.a())
        val socketClientFactory = br.e_2(socketClientDefinition)
        this.g(socketClientMapping, socketClientFactory)
        if (this.a()) {
            this.b().add(socketClientFactory)
        }
        Pair(this, socketClientFactory)

        val socketHandlerDefinition = ar.a_2(scopeRegistry.a(), SocketHandler::class, null, {
            SocketHandler()
        }, kind, emptyList())
        val socketHandlerMapping = ar.b_2.a(socketHandlerDefinition.c(), null, scopeRegistry.a())
        val socketHandlerFactory = br.e_2(socketHandlerDefinition)
        this.g(socketHandlerMapping, socketHandlerFactory)
        if (this.a()) {
            this.b().add(socketHandlerFactory)
        }
        Pair(this, socketHandlerFactory)
    }
}
