/*
 * Holds the state of an employee invitation screen: the entered email, its error text, the company
 * invite link and whether the subscription has free licenses. Construction starts the license
 * check and the link request as separate coroutines on scope, with no order between them. Sending
 * goes through inviteEmployee, whose cold flow validates the form and calls the repository. On
 * success it emits a toast and a close request; otherwise it may write a server email error into
 * emailError.
 */
package screen.invite

import android.content.Context
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.config.AppSettings
import app.di2.PlanStore
import app.module.StringIds
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.CompanyRepository
import app.ui3.CloseAction
import app.ui3.ToastMessage
import validator.FlowValidator
import validator.Validators
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class InviteEmployeeViewModel : TaggedCoroutineHost() {

    private val inviteRepository: CompanyRepository by inject()
    private val profileRepository: AppSettings by inject()
    private val planRepository: PlanStore by inject()
    private val context: Context by inject()

    /**
     * Stays null until the subscription loads successfully, so null means unknown; a failed load
     * leaves it null rather than false.
     */
    val hasAvailableLicenses = MutableStateFlow<Boolean?>(null)
    val email = MutableStateFlow("")
    val emailError = MutableStateFlow<String?>(null)
    val inviteLink = MutableStateFlow("")

    val inviteForm = FlowValidator(scope, context) {
        addRule(email, emailError, StringIds.EMAIL_INVALID, Validators.emailValidator)
    }

    init {
        scope.launch {
            val result = inviteRepository.subscription()

            if (result is LoadResult.Success) {
                val count = result.payload.receipt.availableLicenses()
                hasAvailableLicenses.value = count > 0
            }
        }
        updateInviteLink()
    }

    /**
     * Генерация инвайт ссылки компании
     */
    fun updateInviteLink() = scope.launch {
        val result = inviteRepository.getInviteLink()
        // A missing link becomes an empty string, the same as the initial value.
        inviteLink.value = result.data ?: ""
    }

    /**
     * Отправка приглашения сотруднику
     * @return поток навигационных запросов
     */
    suspend fun inviteEmployee(): Flow<RequestResult> = flow {
        // Nothing runs until the flow is collected, and an invalid form ends it without emitting
        // anything.
        if (!inviteForm.validate()) return@flow

        inviteForm.isLoading.value = true
        val result = inviteRepository.inviteEmployee(email.value)
        inviteForm.isLoading.value = false

        when (result) {
            is LoadResult.Success -> {
                AnalyticsTracker.track(AnalyticsEvent.USER_INVITED, mapOf("email" to email.value))
                emit(ToastMessage(StringIds.INVITE_SENT))
                emit(CloseAction)
            }

            is LoadResult.Failure -> {
                // Only an API error for the field user.email is shown; other failures and other
                // result types emit nothing, so the screen stays open.
                val error = result.apiErrors.find { it.field == "user.email" }
                if (error != null) emailError.value = error.message
            }

            else -> { /* ignore */
            }
        }
    }

    /**
     * Получение стоимости дополнительной лицензии
     */
    suspend fun additionalLicencePrice(): Int {
        return planRepository.readCurrent().additionalLicensePrice
    }

    /**
     * Получение id чата фит бека
     */
    suspend fun feedbackChatId(): Long? {
        return profileRepository.profileService.readCurrent().feedbackChatId
    }
}
