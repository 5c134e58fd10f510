/*
 * Builds a bottom-sheet menu whose rows are inflated buttons added to a container inside the
 * sheet. Rows come from direct icon and title calls, or from ActionItem lists that are split by
 * gravity. A click runs the row's callback and then, by default, dismisses the sheet. An optional
 * callback is told true when the sheet shows and false when it is dismissed.
 */
package dialog

import android.content.Context
import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.navigation.RequestResult
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

open class ActionSheetDialog(
    context: Context,
    private val dismissOnClick: Boolean = true,
    private val onShowChanged: ((Boolean) -> Unit)? = null
): BottomSheetDialog(context, AppHelper.actionSheetTheme) {

    /**
     * Kotlin runs initializers in declaration order, so this block sets the content view before
     * the titleView and actionContainer lookups below; otherwise those lookups would find nothing.
     */
    init {
        setContentView(AppHelper.actionSheetLayout)
        // The listeners are installed only when a callback is given, so any listeners set
        // elsewhere stay in place.
        if ( onShowChanged != null ) {
            setOnShowListener{ notifyShown(it) }
            setOnDismissListener { notifyDismissed(it) }
        }
    }

    private val titleView: TextView? =
        findViewById(ViewIds.titleView)

    private val actionContainer: LinearLayout? =
        findViewById(ViewIds.actionContainer)


    private fun notifyShown(di: DialogInterface) {
        onShowChanged?.invoke(true)
    }

    private fun notifyDismissed(di: DialogInterface) {
        onShowChanged?.invoke(false)
    }


    fun addAction(
        @DrawableRes icon: Int,
        title: String,
        index: Int = -1,
        onClick: (di: DialogInterface) -> Unit
    ): MaterialButton {
        // The button is inflated unattached so that addView can place it at the chosen index; -1
        // appends it.
        val button = layoutInflater.inflate(AppHelper.actionButtonLayout, actionContainer, false
        ) as MaterialButton
        with(button) {
            text = title
            setIconResource(icon)
            setOnClickListener {
                // The callback runs before dismiss, so it still sees an open dialog.
                onClick(this@ActionSheetDialog)
                if (dismissOnClick) dismiss()
            }
            actionContainer?.addView(this, index)
        }
        return button
    }

    fun addAction(
        @DrawableRes icon: Int,
        @StringRes titleRes: Int,
        index: Int = -1,
        onClick: (di: DialogInterface) -> Unit
    ): MaterialButton {
        val title = context.getString(titleRes)
        return addAction(icon, title, index, onClick)
    }

    fun addActionItem(
        action: ActionItem,
        index: Int,
        handleAction: (RequestResult) -> Unit,
    ) {
        addAction(
            icon = action.iconRes,
            title = if (action.titleRes > 0) context.getString(action.titleRes) else action.title,
            index = index,
        ) { handleAction(action.action) }
    }

    // Top actions keep their list order at the start, bottom actions are appended.
    fun addActionsWithGravity(
        actions: List<ActionItem>,
        gravity: Gravity,
        actionHandler: (RequestResult) -> Unit
    ) {
        val actionsWithGravity = actions.filter { it.gravity == gravity }
        // For TOP, the index counts only the filtered items. Three top items go to positions 0, 1
        // and 2, ahead of any earlier rows.
        actionsWithGravity.forEachIndexed { index, action ->
            addActionItem(
                action = action,
                index = if(gravity == Gravity.TOP) index else -1,
                handleAction = actionHandler,
            )
        }
    }

    fun addActions(
        actions: List<ActionItem>,
        actionHandler: (RequestResult) -> Unit
    ) {
        // Because top items are inserted by position, the bottom pass appends after them whichever
        // pass runs first.
        addActionsWithGravity( actions, Gravity.TOP, actionHandler  )
        addActionsWithGravity( actions, Gravity.BOTTOM, actionHandler )
    }

    /**
     * A missing container counts as having no rows.
     */
    fun hasActions() = (actionContainer?.childCount ?: 0) > 0

    fun setTitleText(@StringRes textRes: Int) {
        titleView?.setText(textRes)
    }

    /**
     * The name many screens use for [addAction] with a string resource title.
     */
    fun addActionRes(@DrawableRes icon: Int, @StringRes titleRes: Int, index: Int = -1, onClick: (di: DialogInterface) -> Unit) = addAction(icon, titleRes, index, onClick)
    /**
     * Always appends, with index -1.
     */
    fun addActionWithIcon(@DrawableRes icon: Int, @StringRes titleRes: Int, onClick: (di: DialogInterface) -> Unit) = addAction(icon, titleRes, -1, onClick)

    /** The named form of [addAction] the deal form uses: an icon, a title resource and what the row does. */
    fun addActionItem(@DrawableRes iconResId: Int, @StringRes stringResId: Int, action: () -> Unit) = addAction(iconResId, stringResId) { action() }
}
