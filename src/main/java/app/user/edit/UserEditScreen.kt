/*
 * Shows the editable profile fields of one user in a RecyclerView and turns taps on phone, email,
 * confirm-email and tag rows into navigation. The view model is created lazily from Koin with
 * userId and is cancelled after the controller is destroyed. The binder starts two coroutines on
 * mainScope. The first sets the title, adds the optional confirm-email row before the fields so it
 * comes first, then collects view-model actions without end. The second removes that row once
 * confirmation is reported. confirmEmail resends the confirmation and then either navigates or
 * shows a dialog.
 */
package app.user.edit

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.attachment.field.EmailFieldItem
import app.attachment.field.PhoneNumberItem
import app.attachment.field.TagsFieldItem
import app.items3.DecoratedItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import kotlinx.coroutines.Dispatchers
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
import app.navigation.NavScreen
import screen.navigateBack

class UserEditScreen(
    private val userId: Long
) : BaseScreen(Bundle().apply { putLong("USER_ID", userId) }) {

    // Restores the screen from its saved arguments; a missing key yields -1L as the user id.
    constructor(bundle: Bundle) : this(
        bundle.getLong("USER_ID", -1L)
    )

    // Created on first access, so the lifecycle listener is added only once, at that time.
    private val viewModel: UserEditViewModel by lazy {
        val model = getKoin().get<UserEditViewModel>(null) { parametersOf(userId) }
        // The view model is cleared from the screen's lifecycle callback
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                model.cancelAll()
            }
        })
        model
    }

    override fun createBinder(): NavScreen.ScreenBinder = bindLayout(R.layout.screen_user_edit) {
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        val fieldsRecycler = rootView.findViewById<RecyclerView>(R.id.fieldsRecycler)
        toolbar.setNavigationOnClickListener {
            router.navigateBack()
        }

        val layoutManager = LinearLayoutManager(fieldsRecycler.context)

        // Without an item animator, adding and removing rows happens without animation.
        fieldsRecycler.itemAnimator = null
        fieldsRecycler.layoutManager = layoutManager

        fieldsRecycler.addItemDecoration(DecoratedItem.createItemDecoration())

        DecoratedItem.setDividerColor(
            ContextCompat.getColor(fieldsRecycler.context, R.color.divider)
        )

        val adapter = FastItemAdapter<DecoratedItem<*>>()
        // Hooks are added before the adapter is set on the recycler, so rows bound from the start
        // get their click handling.
        adapter.addEventHooks(listOf(
            PhoneNumberItem.create(
                call = { phone ->
                    navigateTo(PhoneParcel(phone))
                },
                openWhatsapp = { }
            ),
            EmailFieldItem.create(
                openEmail = { email ->
                    navigateTo(EmailParcel(email))
                }
            ),
            ConfirmEmailItem.createDelegate(
                confirmEmail = {
                    confirmEmail()
                }
            ),
            TagsFieldItem.createBinder({ viewData ->
                val fieldId = viewData.property.toPropertyId()
                // Tag screens open through rootRouter and receive the currently selected ids as
                // they are at the time of the tap.
                navigateTo(PropertyListParcel(fieldId, userId, viewData.selectedIds.value), rootRouter)
            }, { viewData ->
                val fieldId = viewData.property.toPropertyId()
                navigateTo(PropertyListFlagParcel(fieldId, userId, viewData.selectedIds.value), rootRouter)
            })
        ))

        fieldsRecycler.adapter = adapter

        mainScope.launch(Dispatchers.Main) {
            toolbar.setTitle(
                if (viewModel.getProfile().await().id == userId) {
                    R.string.title_my_profile
                } else {
                    R.string.title_user_profile
                }
            )

            // A null result means there is nothing to confirm, so no confirm row is added.
            viewModel.getUnconfirmedEmailItem().await()?.let { item ->
                adapter.add(item)
            }

            val fields = viewModel.getFields().await()
            adapter.add(fields)

            // The collect suspends for as long as the channel stays open, so it must stay the last
            // step in this coroutine.
            viewModel.getActionChannel().receiveAsFlow()
                .collect { action ->
                    when (action) {
                        is ToastMessage -> action.show(this@UserEditScreen.view)
                        is DefaultDialog -> action.show(this@bindLayout.context)
                    }
                }
        }
        // Runs separately because the first coroutine never gets past its collect.
        mainScope.launch(Dispatchers.Main) {
            if (viewModel.waitForConfirmation()) {
                // Removes only the first ConfirmEmailItem, and does nothing if no such row is in
                // the adapter.
                val item = adapter.adapterItems.filterIsInstance<ConfirmEmailItem>().firstOrNull() ?: return@launch
                adapter.remove(adapter.getAdapterPosition(item))
            }
        }
        // The event is tracked every time the binder runs.
        AnalyticsTracker.track(AnalyticsEvent.PROFILE_OPENED)
    }

    private fun confirmEmail(): Job {
        return mainScope.launch {
            when (val result = viewModel.resendConfirmation()) {
                is TextAction -> {
                    // A null text is passed on as an empty string.
                    navigateTo(EmailParcel2(result.text ?: ""))
                }
                is MessageDialog -> {
                    // If the view is already gone, the dialog is skipped.
                    val context = view?.context ?: return@launch
                    result.show(context)
                }
            }
        }
    }
}
