package app.user.edit

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.attachment.field.EmailFieldItem
import app.attachment.field.PhoneNumberItem
import app.attachment.field.TagsFieldItem
import app.items3.DecoratedItem
import kotlinx.android.synthetic.main.screen_user_edit.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import app.ui3.DefaultDialog
import app.ui3.MessageDialog
import app.ui3.TextAction
import app.ui3.ToastMessage
import org.koin.core.parameter.parametersOf
import app.parcel.EmailParcel
import app.parcel.EmailParcel2
import app.parcel.PhoneParcel
import app.parcel.PropertyListFlagParcel
import app.parcel.PropertyListParcel
import screen.BaseScreen
import screen.navigateBack

class UserEditScreen(
    private val userId: Long
) : BaseScreen(Bundle().apply { putLong("USER_ID", userId) }) {

    // Recreation path reads back the id saved by the primary constructor; a missing key gives -1.
    constructor(bundle: Bundle) : this(
        bundle.getLong("USER_ID", -1L)
    )

    private val viewModel: UserEditViewModel by lazy {
        val model = getKoin().get<UserEditViewModel>(null) { parametersOf(userId) }
        // The view model is cleared from the screen's lifecycle callback
        l(object : v9.d_2.e_2() {
            override fun k(controller: v9.d_2) {
                model.clear()
            }
        })
        model
    }

    override fun createBinder(): BaseScreen.ScreenBinder = bindLayout(R.layout.screen_user_edit) {
        toolbar.setNavigationOnClickListener {
            router.navigateBack()
        }

        val layoutManager = LinearLayoutManager(fieldsRecycler.context)

        fieldsRecycler.itemAnimator = null
        fieldsRecycler.layoutManager = layoutManager

        fieldsRecycler.addItemDecoration(DecoratedItem.createItemDecoration())

        DecoratedItem.setDividerColor(
            androidx.core.content.a_2.d(fieldsRecycler.context, core.R.color.divider)
        )

        val adapter = jh.a_2<DecoratedItem<*>>()
        adapter.T(listOf(
            PhoneNumberItem.create(
                onPhoneAction = { phone ->
                    navigateTo(PhoneParcel(phone))
                },
                onSmsAction = { }
            ),
            EmailFieldItem.create(
                onEmailAction = { email ->
                    navigateTo(EmailParcel(email))
                }
            ),
            ConfirmEmailItem.createDelegate(
                confirmEmail = {
                    confirmEmail()
                }
            ),
            TagsFieldItem.create({ viewData ->
                val fieldId = viewData.property.toPropertyId()
                // Property list screens open on rootRouter, not this screen's router.
                navigateWithRouter(PropertyListParcel(fieldId, userId, viewData.selectedIds.value), rootRouter)
            }, { viewData ->
                val fieldId = viewData.property.toPropertyId()
                navigateWithRouter(PropertyListFlagParcel(fieldId, userId, viewData.selectedIds.value), rootRouter)
            })
        ))

        fieldsRecycler.adapter = adapter

        // The profile, the unconfirmed-email item and the fields are awaited in this order; each
        // waits for the previous one.
        mainScope.launch(mainDispatcher) {
            toolbar.setTitle(
                if (viewModel.profile.await().id == userId) {
                    R.string.title_my_profile
                } else {
                    R.string.title_user_profile
                }
            )

            viewModel.unconfirmedEmailItem.await()?.let { item ->
                adapter.K0(item)
            }

            val fields = viewModel.fields.await()
            adapter.e(fields)

            // collect suspends until the channel closes, so it must stay the last step of this
            // coroutine.
            viewModel.actionChannel.receiveAsFlow()
                .collect { action ->
                    when (action) {
                        is ToastMessage -> action.show(this@UserEditScreen.view)
                        is DefaultDialog -> action.show(this@bindLayout.context)
                    }
                }
        }
        // A separate coroutine, so it is not held up behind the collect above.
        mainScope.launch(mainDispatcher) {
            if (viewModel.hasPendingEmailConfirmation()) {
                // Does nothing if no ConfirmEmailItem is in the adapter at this point.
                val item = adapter.h().filterIsInstance<ConfirmEmailItem>().firstOrNull() ?: return@launch
                adapter.remove(adapter.d(item))
            }
        }
        AnalyticsTracker.track(AnalyticsEvent.PROFILE_OPENED)
    }

    private fun confirmEmail(): Job {
        return mainScope.launch {
            when (val result = viewModel.confirmEmail()) {
                is TextAction -> {
                    // A null text becomes an empty string.
                    navigateTo(EmailParcel2(result.text ?: ""))
                }
                is MessageDialog -> {
                    // The view may be gone by the time confirmEmail returns; then no dialog is
                    // shown.
                    val context = view?.context ?: return@launch
                    result.show(context)
                }
            }
        }
    }
}
