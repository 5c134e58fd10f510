/*
 * Shows a user's profile in a bottom sheet as a RecyclerView list, fed by the view model's
 * contactItems flow, with click hooks for the profile row and the contact rows. The user id is
 * stored in args under "ARG_ID" so the Bundle constructor can rebuild the screen, and it is passed
 * to the view model as well. Profile taps either open the edit screen or create a discussion chat
 * and open it, closing this sheet first. Contact taps read the current user from userFlow, then
 * copy the nickname or open the phone number or e-mail.
 */
package app.user3

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.adapters.ItemAdapter
import app.deals.list.TextIconItem
import app.items2.UserProfileItem
import app.items3.DecoratedItem
import app.navigation.BaseBottomSheetScreen
import app.navigation.NavScreen
import app.navigation.navigate
import app.parcel.EmailParcel
import app.parcel.EntityLink
import app.parcel.PhoneParcel
import app.ui.ContextUtils
import app.user.edit.R
import app.user.edit.UserEditScreen
import app.user3.UserViewModel.ContactKind
import app.ui4.showSnackbar
import com.belbero.networking.LoadResult
import adapter.ItemAdapter as CompositeAdapter
import app.navigation.viewModel
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf

public class UserScreen(
    private val argId: Long,
) : BaseBottomSheetScreen(
    args = bundleOf("ARG_ID" to argId),
) {

    /**
     * Rebuilds the screen from its saved args; getLong gives 0 if the key is absent.
     */
    constructor(bundle: Bundle) : this(
        argId = bundle.getLong("ARG_ID"),
    )

    /**
     * Sole source of the list rows; the contactItems collector below replaces its whole contents
     * on each emission.
     */
    private val items = ItemAdapter<DecoratedItem<*>>()
    /**
     * argId is handed to Koin as a parameter, so the view model is created for this user.
     */
    private val viewModel by viewModel<UserViewModel> { parametersOf(argId) }

    private fun copyToClipboard(
        context: Context,
        text: String?,
    ) {
        // Null text does nothing, and no snackbar is shown.
        if (text != null) {
            val clip = ClipData.newPlainText("", text)
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            clipboard.setPrimaryClip(clip)
            view.showSnackbar(R.string.copied)
        }
    }

    override fun createBinder(): NavScreen.ScreenBinder = bindLayout(R.layout.user_screen) {
        bind<RecyclerView>(R.id.user_list) {
            view.apply {
                val manager = LinearLayoutManager(context)

                // With no item animator, rows change without animation when items.set swaps the
                // list.
                itemAnimator = null
                layoutManager = manager

                addItemDecoration(DecoratedItem.createItemDecoration())
                DecoratedItem.setDividerColor(
                    ContextCompat.getColor(context, R.color.divider),
                )

                adapter = CompositeAdapter<DecoratedItem<*>>().apply {
                    // The composite adapter wraps only this one sub-adapter, at position 0.
                    add(0, items)

                    addEventHooks(
                        listOf(
                            UserProfileItem.createClickHook(
                                onOpenFull = {
                                    router.popController(this@UserScreen)
                                    router.navigate(UserEditScreen(it.user.id))
                                },
                                onOpenChat = {
                                    lifecycleScope.launch {
                                        // The suspending call runs in lifecycleScope; on success
                                        // the sheet is popped before navigating to the new chat by
                                        // its id, and any other result leaves the sheet open with
                                        // no message.
                                        when (val resource = viewModel.createDiscussionChat()) {
                                            is LoadResult.Success -> {
                                                router.popController(this@UserScreen)
                                                navigateTo(
                                                    EntityLink(primaryId = resource.payload.id),
                                                )
                                            }

                                            else -> {
                                                return@launch
                                            }
                                        }
                                    }
                                },
                            ),

                            // Contact rows: the nickname is copied, phone and e-mail are opened
                            TextIconItem.createOnClickHook {
                                lifecycleScope.launch {
                                    // Each branch awaits the first value of userFlow at tap time,
                                    // so it uses the user data current then.
                                    when (it.id as ContactKind) {
                                        ContactKind.NICKNAME -> copyToClipboard(
                                            this@bindLayout.context,
                                            ContextUtils.awaitFirst(viewModel.userFlow).nickname,
                                        )

                                        // A null phone number makes the tap do nothing; phone and
                                        // e-mail go through rootRouter and this sheet stays open.
                                        ContactKind.PHONE -> ContextUtils.awaitFirst(viewModel.userFlow).phoneNumber?.let {
                                            navigateTo(PhoneParcel(it), rootRouter)
                                        }

                                        ContactKind.EMAIL -> ContextUtils.awaitFirst(viewModel.userFlow).email?.let {
                                            navigateTo(EmailParcel(it), rootRouter)
                                        }

                                        else -> {
                                            return@launch
                                        }
                                    }
                                }
                            },
                        ),
                    )
                }
            }
        }

        // Collected in mainScope for as long as that scope lives; each emitted list fully replaces
        // the shown rows.
        mainScope.launch {
            viewModel.contactItems.collect {
                items.set(it)
            }
        }
    }

    public companion object
}
