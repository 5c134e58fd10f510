/*
 * Exposes server-side company operations as LoadResult values: loading the company with its
 * settings, billing data, invites and employee management, company settings, the avatar and the
 * invite link. Calls go either through ApiV3Service or straight through the Ktor HttpClient. Each
 * direct call checks the status and throws ResponseException so the request wrapper records a
 * failure instead of decoding an error body. Success handlers hand results to collector and step
 * classes that receive this repository itself. Several methods then map the wrapped value to
 * another type, keeping code, message and the Success, Failure or Loading variant.
 */
package app.repository2

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import co.quateto.core.api.ApiV3Service
import co.quateto.core.model.AvatarResponse
import co.quateto.core.model.OneTimeToken
import co.quateto.core.model.ReceiptData
import co.quateto.core.model.company.CompanySettingsRequest
import co.quateto.core.model.company.CompanyWithSettings
import co.quateto.core.model.company.SubCompany
import co.quateto.core.model.request.CompanyRequest
import co.quateto.core.model.request.InviteEmployeeRequest
import co.quateto.core.model.request.RoleRequest
import com.belbero.model.DataEnvelope
import com.belbero.model.NoPlaceholderImage
import com.belbero.model.Role
import com.belbero.model.addon.AddonStatus
import com.belbero.model.bootstrap.Bootstrap
import com.belbero.model.company.ClientVisibilitySetting
import com.belbero.model.user.User
import com.belbero.networking.LoadResult
import com.belbero.networking.requestLiveData
import com.belbero.networking.suspendRequest
import app.config.AppSettings
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.params.addValuesToRequest
import res.R
import app.user.UserRepository

/**
 * Koin resolves dependencies through inject(), which is lazy, so Koin must be started before any
 * member that reads a dependency is first used.
 */
class CompanyRepository : KoinComponent {

    private val apiService: ApiV3Service by inject()

    /**
     * Internal rather than private, so other code in the same module that holds this repository
     * can reach it.
     */
    internal val accountStore: UserRepository by inject()

    internal val prefs: AppSettings by inject()

    internal val session: HttpClient by inject()

    private val context: Context by inject()

    /**
     * The fetch block yields the combined value, while the LiveData observers actually see comes
     * from CompanyLiveDataBuilder.
     */
    fun company(): LiveData<LoadResult<CompanyWithSettings>> =
        requestLiveData({
            val response = session.get("bootstrap") {
                // Both requested sections are dereferenced below, so the response must contain
                // profile and company.
                addValuesToRequest("include[]", "profile", "company")
            }
            // Non-2xx responses fail the request before the body is decoded
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            val bootstrap = response.body<Bootstrap>()
            // Joins two parts of one bootstrap response into a single value.
            CompanyWithSettings(bootstrap.company, bootstrap.profile.companySettings)
        }) {
            setLiveDataBlock { CompanyLiveDataBuilder(this@CompanyRepository).build() }
            // A successful load overwrites the stored company that the LiveData block reads from.
            onSuccess { CompanyUpdateCollector(this@CompanyRepository).collect(it) }
        }

    /**
     * Fetches billing data and, on success, invokes ReceiptSubscriptionStep as a function with the
     * receipt.
     */
    suspend fun subscription(): LoadResult<ReceiptData> =
        suspendRequest({
            val response = session.get("billing/account")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<ReceiptData>()
        }) {
            onSuccess { ReceiptSubscriptionStep(this@CompanyRepository)(it) }
        }

    suspend fun inviteEmployee(email: String): LoadResult<User> = suspendRequest({
        val request = InviteEmployeeRequest.create(email)
        // Only the payload inside the response's data field is returned and passed to the
        // collector.
        apiService.inviteEmployee(request).data
    }) {
        onSuccess { InviteEmployeeCollector(this@CompanyRepository).collect(it) }
    }

    /**
     * Decides without a network call when the id is the current profile's company; otherwise it
     * lists the sub-companies known under publicId.
     */
    suspend fun isExternalCompany(companyId: Long, publicId: String): LoadResult<Boolean> {
        // The current company is never external, so this returns Success(false) at once.
        if (prefs.profileService.readCurrent().companyId == companyId) {
            return LoadResult.Success(false)
        }
        val result: LoadResult<List<SubCompany>> = suspendRequest({
            // Example: companyId 7 with sub-company ids [3, 7] gives false, and ids [3, 5] give
            // true.
            ExternalCompanyQuery(this@CompanyRepository, publicId).load()
        }) { }
        // External when none of the listed sub-companies is the given one
        return when (result) {
            is LoadResult.Success -> LoadResult.Success(
                result.data.none { it.id == companyId },
                result.code,
                result.message?.takeIf { it.isNotBlank() }
            )
            is LoadResult.Failure -> LoadResult.Failure(
                result.error,
                result.data?.let { subCompanies -> subCompanies.none { it.id == companyId } },
                result.apiErrors,
                result.code,
                result.message?.takeIf { it.isNotBlank() }
            )
            is LoadResult.Loading -> LoadResult.Loading(
                result.data?.let { subCompanies -> subCompanies.none { it.id == companyId } }
            )
        }
    }

    /**
     * Builds a shareable link from a one-time token fetched from panel/invite_links.
     */
    suspend fun getInviteLink(): LoadResult<String> {
        val result = suspendRequest({
            val response = session.get("panel/invite_links")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<OneTimeToken>>()
        })
        // The link is the prefix string resource followed by the token. Blank messages become
        // null, and Failure or Loading carry a link only when partial data exists.
        return when (result) {
            is LoadResult.Success -> LoadResult.Success(
                context.getString(R.string.invite_link_prefix) + result.data.data.token,
                result.code,
                result.message?.takeIf { it.isNotBlank() }
            )
            is LoadResult.Failure -> LoadResult.Failure(
                result.error,
                result.data?.let { context.getString(R.string.invite_link_prefix) + it.data.token },
                result.apiErrors,
                result.code,
                result.message?.takeIf { it.isNotBlank() }
            )
            is LoadResult.Loading -> LoadResult.Loading(
                result.data?.let { context.getString(R.string.invite_link_prefix) + it.data.token }
            )
        }
    }

    /**
     * Suspending an employee calls the disable endpoint.
     */
    suspend fun suspendEmployee(employeeId: Long): LoadResult<Unit> = suspendRequest({
        apiService.disableEmployee(employeeId)
    })

    /**
     * Calls the enable endpoint, which reverses suspendEmployee.
     */
    suspend fun unsuspendEmployee(employeeId: Long): LoadResult<Unit> = suspendRequest({
        apiService.enableEmployee(employeeId)
    })

    /**
     * Kicking goes through its own endpoint, separate from disabling the employee.
     */
    suspend fun kickEmployee(employeeId: Long): LoadResult<Unit> = suspendRequest({
        apiService.kickEmployee(employeeId)
    })

    /**
     * The role is wrapped with RoleRequest.create, and the returned User is asserted non-null
     * inside the request block.
     */
    suspend fun switchEmployeeRole(employeeId: Long, role: Role): LoadResult<User> = suspendRequest({
        apiService.setEmployeeRole(employeeId, RoleRequest.create(role))!!
    })

    suspend fun saveCompanyName(companyName: String): LoadResult<Unit> =
        suspendRequest({
            val request = CompanyRequest.create(companyName)
            apiService.setCompanySettings(request)
        }) {
            // The collector gets the name that was sent as a separate argument, alongside the
            // request result.
            onSuccess { SaveCompanyNameCollector(this@CompanyRepository, companyName).collect(it) }
        }

    suspend fun saveCompanyCurrency(currency: String): LoadResult<Unit> {
        // Sent as a one-item settings list; for example "EUR" is stored under the key "currency"
        // as "eur".
        val request = CompanySettingsRequest(
            listOf(
                CompanySettingsRequest.Setting.StringSetting(
                    "currency",
                    currency.lowercase()
                )
            )
        )
        return suspendRequest({
            apiService.saveCompanySettings(request)
        })
    }

    suspend fun saveClientVisibilitySetting(setting: ClientVisibilitySetting): LoadResult<Unit> {
        // The enum constant's name is sent in lowercase under the key clients_visibility_for_user.
        val request = CompanySettingsRequest(
            listOf(
                CompanySettingsRequest.Setting.StringSetting(
                    "clients_visibility_for_user",
                    setting.name.lowercase()
                )
            )
        )
        return suspendRequest({
            apiService.saveCompanySettings(request)
        })
    }

    suspend fun updateAvatar(uri: Uri): LoadResult<NoPlaceholderImage> {
        val multipart = File(uri.path!!).let { file ->
            MultipartBody.Part.createFormData("image", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
        }
        val result: LoadResult<AvatarResponse> = suspendRequest({
            apiService.changeCompanyAvatar(multipart)
        }) {
            // The collector sees the raw AvatarResponse before it is wrapped for the caller.
            onSuccess { AvatarUpdateCollector(this@CompanyRepository).collect(it) }
        }
        // Wraps the returned image in NoPlaceholderImage, and also any partial data on Failure or
        // Loading.
        return when (result) {
            is LoadResult.Success -> LoadResult.Success(
                NoPlaceholderImage(result.data.image),
                result.code,
                result.message?.takeIf { it.isNotBlank() }
            )
            is LoadResult.Failure -> LoadResult.Failure(
                result.error,
                result.data?.let { NoPlaceholderImage(it.image) },
                result.apiErrors,
                result.code,
                result.message?.takeIf { it.isNotBlank() }
            )
            is LoadResult.Loading -> LoadResult.Loading(
                result.data?.let { NoPlaceholderImage(it.image) }
            )
        }
    }

    /**
     * Reads the locally stored calls add-on status without a request; any status other than ACTIVE
     * gives false.
     */
    suspend fun hasTelephonyAddon(): Boolean =
        prefs.themeRepository.callsStatus() == AddonStatus.ACTIVE

}
