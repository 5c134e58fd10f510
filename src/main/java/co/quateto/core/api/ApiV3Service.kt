/*
 * Declares the v3 HTTP API as Retrofit suspend functions whose relative paths resolve against the
 * Retrofit base URL. Methods returning a model get the converted response body, and a non-2xx
 * reply makes them throw. Methods returning Response<Unit> leave the status check to the caller.
 * Null @Query arguments are left out of the URL. List or array arguments under names ending in []
 * become one repeated parameter per element. Some mutating calls add the X-Error-Ver: 2 header and
 * some do not.
 */
package co.quateto.core.api

import co.quateto.core.model.AdminCompany
import co.quateto.core.model.AvatarResponse
import co.quateto.core.model.Chats
import co.quateto.core.model.ClientListResponse
import co.quateto.core.model.ClientRequest
import co.quateto.core.model.ClientResponse
import co.quateto.core.model.DetachOrganizationRequest
import co.quateto.core.model.FeedResponse
import co.quateto.core.model.ImportantMessageResponse
import co.quateto.core.model.OrganizationRequest
import co.quateto.core.model.OrganizationResponse
import com.belbero.player.Record
import co.quateto.core.model.SpamRequest
import co.quateto.core.model.SpamResponse
import co.quateto.core.model.SubTypeChat
import co.quateto.core.model.Task
import co.quateto.core.model.TaskStatus
import co.quateto.core.model.TasksResponse
import co.quateto.core.model.VirtualPhoneList
import co.quateto.core.model.company.CompanySettingsRequest
import co.quateto.core.model.email.EmailAccount
import co.quateto.core.model.email.EmailResponse
import co.quateto.core.model.request.CompanyRequest
import co.quateto.core.model.request.InviteEmployeeRequest
import co.quateto.core.model.request.RoleRequest
import co.quateto.core.model.request.TaskRequest
import co.quateto.core.model.request.TaskStateRequest
import co.quateto.core.model.request.UserRequestBody

import com.belbero.model.DataEnvelope
import com.belbero.model.Direction
import com.belbero.model.addon.AddonData
import com.belbero.model.addon.Addons
import com.belbero.model.contact.Client
import com.belbero.model.user.User

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit service for the v3 API.
 */
interface ApiV3Service {

  @GET("addons")
  suspend fun addons(): Addons

  /**
   * Activating a trial, activating and deactivating all use PUT under addons/{id}/ and return the
   * resulting AddonData.
   */
  @PUT("addons/{id}/activate_trial")
  suspend fun activateAddonTrial(@Path("id") id: Long): AddonData

  @PUT("addons/{id}/activate")
  suspend fun activateAddon(@Path("id") id: Long): AddonData

  @PUT("addons/{id}/deactivate")
  suspend fun deactivateAddon(@Path("id") id: Long): AddonData

  /**
   * Only methods that carry this annotation send the header; the other methods here send requests
   * without it.
   */
  @Headers("X-Error-Ver: 2")
  @PATCH("profile")
  suspend fun editProfile(@Body body: UserRequestBody): User

  @Multipart
  @PUT("profile/avatar")
  suspend fun changeAvatar(@Part avatar: MultipartBody.Part): AvatarResponse

  @Multipart
  @PUT("company/avatar")
  suspend fun changeCompanyAvatar(@Part avatar: MultipartBody.Part): AvatarResponse

  /**
   * The reply is wrapped in Response, so a failed export request does not throw; callers read
   * isSuccessful or code().
   */
  @POST("full_exports")
  suspend fun requestDataExport(): Response<Unit>

  /**
   * With a null eventId, direction or query, that parameter is left out of the URL. The kinds
   * string is sent once under kinds[].
   */
  @GET("feed")
  suspend fun feed(
    @Query("event_id") eventId: Long?,
    @Query("direction") direction: Direction?,
    @Query("query") query: String?,
    @Query("limit") limit: Int,
    @Query("kinds[]") kinds: String
  ): FeedResponse

  /**
   * Marking uses POST and unmarking uses DELETE on the same path, and both take the message id as
   * a query parameter.
   */
  @POST("important_messages")
  suspend fun important(@Query("message_id") messageId: Long): ImportantMessageResponse

  @DELETE("important_messages")
  suspend fun unimportant(@Query("message_id") messageId: Long): Response<Unit>

  @POST("spam_phones")
  suspend fun markSpamPhone(@Body body: SpamRequest?): SpamResponse

  @DELETE("spam_phones")
  suspend fun markNotSpamPhone(@Query("phone") problemPhone: String): Response<Unit>

  @GET("calls/{call_id}/record")
  suspend fun call(@Path("call_id") callId: Long): Record

  /**
   * Non-null strings such as query and state are always sent, even when empty. An empty userIds
   * list adds no user_ids[] parameter.
   */
  @GET("chats")
  suspend fun chats(
    @Query("type") chatType: SubTypeChat,
    @Query("include[]") includes: Array<String>?,
    @Query("chat_id") chatId: Long?,
    @Query("direction") direction: Direction,
    @Query("per") limit: Int,
    @Query("query") query: String,
    @Query("funnel_id") funnelId: Long?,
    @Query("stage_id") stageId: Long?,
    @Query("state") state: String,
    @Query("user_ids[]") userIds: List<Long>
  ): Chats

  /**
   * Every filter is nullable and is dropped when null; tagIds sends at most one tag_ids[] value.
   */
  @GET("clients")
  suspend fun clients(
    @Query("per") per: Int?,
    @Query("query") query: String?,
    @Query("organization_id") organizationId: String?,
    @Query("page") page: Int?,
    @Query("client_id") clientId: Long?,
    @Query("ordering") ordering: String?,
    @Query("direction") direction: String?,
    @Query("tag_ids[]") tagIds: Long?,
    @Query("archived") archived: Int?
  ): ClientListResponse

  @Headers("X-Error-Ver: 2")
  @POST("clients")
  suspend fun createClient(@Body body: ClientRequest): Client

  @GET("clients/{id}")
  suspend fun getClientById(@Path("id") id: Long): ClientResponse

  @Headers("X-Error-Ver: 2")
  @PUT("clients/{clientId}")
  suspend fun editClient(@Path("clientId") clientId: Long, @Body body: ClientRequest): ClientResponse

  /**
   * Uses the same PUT clients/{clientId} endpoint as editClient. Only the body type differs.
   */
  @Headers("X-Error-Ver: 2")
  @PUT("clients/{clientId}")
  suspend fun detachOrganization(
    @Path("clientId") clientId: Long,
    @Body body: DetachOrganizationRequest
  ): ClientResponse

  /**
   * The bare DELETE path belongs to archiveClient, while the /delete suffix belongs to
   * deleteClient.
   */
  @DELETE("clients/{clientId}")
  suspend fun archiveClient(@Path("clientId") clientId: Long): Response<Unit>

  @DELETE("clients/{clientId}/delete")
  suspend fun deleteClient(@Path("clientId") clientId: Long): Response<Unit>

  @Headers("X-Error-Ver: 2")
  @POST("panel/organizations")
  suspend fun createOrganization(@Body body: OrganizationRequest): OrganizationResponse

  @DELETE("panel/organizations/{id}")
  suspend fun removeOrganization(@Path("id") organizationId: Long): Response<Unit>

  @GET("panel/organizations/{id}")
  suspend fun organization(@Path("id") organizationId: Long): OrganizationResponse

  @Headers("X-Error-Ver: 2")
  @PUT("panel/organizations/{id}")
  suspend fun editOrganization(
    @Path("id") organizationId: Long,
    @Body body: OrganizationRequest
  ): OrganizationResponse

  /**
   * The created user comes wrapped in DataEnvelope, unlike the plain User that the other employee
   * and profile calls return.
   */
  @POST("panel/employees")
  @Headers("X-Error-Ver: 2")
  suspend fun inviteEmployee(@Body body: InviteEmployeeRequest): DataEnvelope<User>

  @DELETE("panel/employees/{id}")
  suspend fun kickEmployee(@Path("id") userId: Long): Response<Unit>

  @PUT("panel/employees/{id}")
  suspend fun setEmployeeRole(
    @Path("id") userId: Long,
    @Body body: RoleRequest?
  ): User?

  @PUT("panel/employees/{id}/disable")
  suspend fun disableEmployee(@Path("id") userId: Long): Response<Unit>

  /**
   * Pairs with the /disable PUT on the same employee path, and both report only through Response.
   */
  @PUT("panel/employees/{id}/enable")
  suspend fun enableEmployee(@Path("id") userId: Long): Response<Unit>

  @GET("admin/companies")
  suspend fun calreNex(@Query("query") query: String): List<AdminCompany>

  /**
   * Declares no result, so the caller sees only completion or a thrown error.
   */
  @GET("pbx/connector")
  suspend fun callsConnector()

  /**
   * Null anchorId, userId and clientId are omitted, while content is always sent. Each chat and
   * performer id becomes a repeated [] parameter.
   */
  @GET("tasks")
  suspend fun tasks(
    @Query("per") pageSize: Int,
    @Query("status") status: TaskStatus,
    @Query("task_id") anchorId: Long?,
    @Query("chat_ids[]") chatIds: List<Long>,
    @Query("performer_ids[]") performerIds: List<Long>,
    @Query("user_id") userId: Long?,
    @Query("client_id") clientId: Long?,
    @Query("content") content: String
  ): TasksResponse

  @POST("tasks")
  suspend fun createTask(@Body body: TaskRequest): Task

  /**
   * Shares PUT tasks/{id} with switchTaskState; the body type, TaskRequest or TaskStateRequest,
   * decides what the server changes.
   */
  @PUT("tasks/{id}")
  suspend fun updateTask(
    @Path("id") id: Long,
    @Body body: TaskRequest
  ): Task

  @DELETE("tasks/{id}")
  suspend fun deleteTask(@Path("id") id: Long)

  @PUT("tasks/{id}")
  suspend fun switchTaskState(
    @Path("id") id: Long,
    @Body body: TaskStateRequest
  ): Task

  @GET("virtual_phones")
  suspend fun getAllVirtualPhones(): VirtualPhoneList

  /**
   * Company settings and company data go to separate paths with different request bodies.
   */
  @PUT("company_settings")
  suspend fun saveCompanySettings(@Body body: CompanySettingsRequest): Response<Unit>

  @PUT("company")
  suspend fun setCompanySettings(@Body body: CompanyRequest): Response<Unit>

  @GET("email_accounts")
  suspend fun emailAccounts(): List<EmailAccount>

  @GET("email_accounts/{id}")
  suspend fun emailAccount(@Path("id") accountId: Long): EmailAccount

  @GET("emails/{id}")
  suspend fun emailById(@Path("id") emailId: Long): EmailResponse

  /**
   * Marks one email as read by id; the status is left for the caller to check.
   */
  @PUT("emails/{id}/read")
  suspend fun readEmailById(@Path("id") emailId: Long): Response<Unit>

}
