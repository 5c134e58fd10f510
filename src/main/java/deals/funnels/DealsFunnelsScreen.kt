/*
 * Shows a bottom sheet with a funnel list and an action button, fed by a view model fetched from
 * Koin whose funnel stream fills the adapter and whose events go to onAction. Tapping a funnel
 * selects it, and its action sheet offers edit to admins and a favorite toggle. The action button
 * asks the view model whether a funnel may be created, then navigates or shows a confirm dialog.
 * On the first non-empty list the progress bar is hidden and a one-shot layout listener grows and
 * fades the list in.
 */
package deals.funnels

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter as ItemListAdapter
import app.coroutines.collectIn
import app.deals.list.ActionButtonItem
import app.funnel.FunnelItem
import app.items3.DecoratedItem
import app.navigation.BaseBottomSheetScreen
import app.navigation.RequestResult
import app.parcel.LongHandleParcel
import app.parcel.MarkerFlagA
import app.parcel.MarkerFlagH
import app.ui3.CloseAction
import app.ui3.ToastMessage
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.bluelinelabs.conductor.Controller
import deals.R
import dialog.ActionSheetDialog
import kotlinx.coroutines.launch
import co.quateto.gap.R as UiR

class DealsFunnelsScreen : BaseBottomSheetScreen() {
    private val adapterItems: ItemListAdapter<DecoratedItem<*>> = ItemListAdapter()
    /**
     * The lazy block runs once, on first use, so the postDestroy listener that calls cancelAll is
     * registered exactly once per screen instance.
     */
    private val viewModel: DealsFunnelsViewModel by lazy {
        val instance = getKoin().get<DealsFunnelsViewModel>()
        // Release the view model once this screen is gone
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                instance.cancelAll()
            }
        })
        instance
    }

    override fun createBinder() = bindLayout(R.layout.screen_deals_funnels) {
        bind<RecyclerView>(R.id.funnelsList) {
            with(view) {
                val manager = LinearLayoutManager(context)
                itemAnimator = null
                layoutManager = manager

                addItemDecoration(DecoratedItem.createItemDecoration())
                DecoratedItem.setDividerColor(ContextCompat.getColor(context, UiR.color.divider))

                adapter = ItemAdapter<DecoratedItem<*>>().apply {
                    // ListHeightAnimator measures the item at position 0 as the button row and the
                    // item at position 1 as a funnel row, so the adapter order must keep those
                    // positions.
                    addAdapter(0, adapterItems)
                    add(FunnelItem.create(
                        action = { viewModel.selectFunnel(it.funnel) },
                        actions = { launchFunnelActions(this@bindLayout.context, it) }
                    ))
                    add(ActionButtonItem.createClickHook {
                        // When creation is allowed, this sheet is popped before MarkerFlagH is
                        // pushed on the root router; otherwise the confirm dialog offers a
                        // different route.
                        lifecycleScope.launch {
                            if (viewModel.canCreateFunnel()) {
                                router.popCurrentController()
                                navigateTo(MarkerFlagH(), rootRouter)
                            }
                            else
                                showConfirmDialog(this@bindLayout.context)
                        }
                    })
                }
            }
        }
        viewModel.funnelItems.collectIn(mainScope) {
            // Only an emission that arrives while the adapter is empty and carries items starts
            // the animation, so it runs again if the list empties and then fills.
            if (adapterItems.adapterItemCount == 0 && it.isNotEmpty()) {
                val list = this@DealsFunnelsScreen.view?.findViewById<RecyclerView>(R.id.funnelsList) ?: return@collectIn
                // The listener is attached before adapterItems.set, so its first useful layout
                // pass already includes the new rows.
                list.viewTreeObserver.addOnGlobalLayoutListener(ListHeightAnimator(list, it))
                this@DealsFunnelsScreen.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            }
            adapterItems.set(it)
        }
        handleActions(viewModel.events)
    }


    /**
     * A new sheet is built on each tap, so the favorite label and the admin check reflect the
     * state at that moment.
     */
    private fun launchFunnelActions(context: Context, item: FunnelItem) = lifecycleScope.launch {
        ActionSheetDialog(context, dismissOnClick = true) {
        }.apply {
            setTitleText(R.string.funnel_actions_title)
            if (viewModel.isAdmin())
                addActionRes(R.drawable.ic_edit, R.string.funnel_action_edit) {
                    rootRouter.popCurrentController()
                    navigateTo(LongHandleParcel(item.funnel.id), rootRouter)
                }
            // The toggle sends a copy with the flag flipped, e.g. a funnel with favorite true is
            // sent with favorite false.
            addActionRes(R.drawable.ic_favorite, if (item.funnel.favorite) R.string.funnel_action_unfavorite else R.string.funnel_action_favorite) {
                viewModel.switchFunnelFavorite(item.funnel.copy(favorite = !item.funnel.favorite))
            }
            if (hasActions())
                show()
        }

    }

    /**
     * The dialog is dismissed before navigating to MarkerFlagA through the given screen's root
     * router.
     */
    private fun dismissAndNavigate(dialog: AlertDialog, target: DealsFunnelsScreen, view: View) {
        dialog.dismiss()
        target.navigateTo(MarkerFlagA(), target.rootRouter)
    }

    private fun dismissDialog(dialog: AlertDialog, view: View) {
        dialog.dismiss()
    }

    private fun showConfirmDialog(context: Context) {
        // The view is inflated without a parent because the dialog supplies its own container.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_funnels_confirm, null, false)
        val dialog = MaterialAlertDialogBuilder(context)
            .setView(view)
            .create()

        // The nullable lookups mean a layout without one of these buttons just leaves that action
        // unwired.
        view.findViewById<MaterialButton?>(R.id.cancelButton)?.setOnClickListener { v -> dismissDialog(dialog, v) }
        view.findViewById<MaterialButton?>(R.id.confirmButton)?.setOnClickListener { v -> dismissAndNavigate(dialog, this, v) }
        dialog.show()
    }


    /**
     * Events other than ToastMessage and CloseAction are ignored.
     */
    override fun onAction(action: RequestResult) {
        when(action) {
            is ToastMessage -> action.show(view)
            is CloseAction -> router.popCurrentController()

        }
    }


    // Grows the list from its current height to the height its items need, capped at two thirds of the screen
    private class ListHeightAnimator(private val v: RecyclerView, private val items: List<DecoratedItem<*>>): ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Global layout fires repeatedly; the listener waits until the adapter's count equals
            // the emitted list size, then removes itself so the animation starts once.
            if(v.adapter?.itemCount != items.size)
                return
            v.viewTreeObserver.removeOnGlobalLayoutListener(this)

            val start = v.measuredHeight
            // Example: one ActionButtonItem whose row is 56 px and four FunnelItems whose rows are
            // 72 px give 56 + 4 × 72 = 344; a position not yet laid out counts as 0.
            val proposed = items.count { it is ActionButtonItem } * (v.layoutManager?.findViewByPosition(0)?.height ?: 0) +
                    items.count {it is FunnelItem } * (v.layoutManager?.findViewByPosition(1)?.height ?: 0)

            val parentHeight = v.context.resources.displayMetrics.heightPixels

            // With a 1920 px display the cap is 1280, so a proposed 344 gives end 344, while a
            // proposed 1500 gives 1280.
            val end = minOf(
                proposed, (parentHeight * 2 ) / 3
            )

            val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 300
                addListener(object :
                    Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    // After the animation the height becomes MATCH_PARENT, so the final size
                    // follows the parent rather than end.
                    override fun onAnimationEnd(animation: Animator) {
                        v.visibility = View.VISIBLE
                        // The cast requires the list's parent to be a FrameLayout; any other
                        // parent throws here and in animateHeight.
                        val params = v.layoutParams as FrameLayout.LayoutParams
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT
                        v.layoutParams = params
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                // animateHeight takes end before start, so the order here must match.
                addUpdateListener { v.animateHeight(end, start, it) }
            }
            animator.start()
        }


        private fun View.animateHeight(end: Int, start: Int, animator: ValueAnimator) {
            val faction = (animator.animatedValue as Float)
            (this@ListHeightAnimator.v.layoutParams as FrameLayout.LayoutParams).run {
                // Height interpolates as start + (end − start) × fraction, e.g. start 0, end 344,
                // fraction 0.5 gives 172.
                height = ((end-start) * faction + start).toInt()
                this@ListHeightAnimator.v.layoutParams = this
            }


            // Alpha follows the same fraction, so the list fades from transparent to opaque as it
            // grows.
            this@animateHeight.alpha = faction
        }
    }


}
