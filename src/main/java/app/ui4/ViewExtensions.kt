/*
 * Extension functions for Android views, menus and bindings: flows feed toolbar titles and
 * bottom-navigation badges through ViewBinder collectFlow, chips get text, listeners and a
 * Glide-loaded icon, and menus gain debounced search and reusable icon items. Other helpers show
 * tooltips, keyboards and snackbars, format text through a slot mask, and suspend until a WebView
 * script returns. Most functions are independent, but bindUserChip and addChip both delegate to
 * bindChip, and bindBadge styles each new badge through the reflected lazyMethod.
 */
package app.ui4

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.MenuRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.postDelayed
import androidx.core.view.MenuItemCompat
import androidx.core.view.ViewCompat
import androidx.core.view.postDelayed
import app.ui.binding.CoroutineViewBinder
import app.ui.binding.ViewBinder
import co.quateto.core.model.SelectableUser
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar
import com.belbero.model.GlideImage
import com.belbero.ui.views.EmptyView
import app.parcel.GlideHolder
import app.parcel.SnackbarHelper
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import res.R
import androidx.core.widget.doAfterTextChanged
import app.mask.PhoneFormatter
import app.slots.PhoneRules
import app.slots.Slot
import app.ui.dpToPx
import app.ui.getColor

fun ViewBinder<out Toolbar>.bindTitle(data: Flow<CharSequence>) {
    // Each value the flow emits replaces the toolbar title, so the latest emission is what is
    // shown.
    collectFlow(data) { view.title = it }
}

fun ViewBinder<out Toolbar>.bindSubtitle(data: Flow<CharSequence>) {
    collectFlow(data) { view.subtitle = it }
}

fun ViewBinder<out Toolbar>.setNavigationClickListener(listener: View.OnClickListener) {
    view.setNavigationOnClickListener(listener)
}

fun Toolbar.setToolbarMenu(@MenuRes menu: Int, listener: (MenuItem) -> Unit) {
    inflateMenu(menu)
    // Returning true marks every click as handled after the listener runs.
    setOnMenuItemClickListener {
        listener(it)
        true
    }
}

fun View.setBackgroundTint(@ColorInt color: Int) {
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
}

fun View.setBackgroundTintRes(@ColorRes colorRes: Int) {
    // The resource id is resolved to a color through the getColor extension before being wrapped
    // in a single-color state list.
    backgroundTintList = ColorStateList.valueOf(colorRes.getColor(context))
}

fun View.setSelectableBackground(@ColorInt backgroundColor: Int = Color.TRANSPARENT) {
    background = createStateListBackground(backgroundColor)
}

fun View.createStateListBackground(@ColorInt backgroundColor: Int): StateListDrawable {
    val selectableBackgroundRes = TypedValue()
    // The theme's selectableItemBackground attribute is resolved to a resource id so the press
    // feedback follows the current theme.
    context.theme.resolveAttribute(R.attr.selectableItemBackground, selectableBackgroundRes, true)
    val selectableBackgroundDrawable = ContextCompat.getDrawable(context, selectableBackgroundRes.resourceId)

    val backgroundDrawable: Drawable? = when {
        // A non-transparent color is layered under the selectable drawable so the feedback draws
        // on top of the fill; fully transparent (the default) uses the selectable drawable alone.
        backgroundColor != Color.TRANSPARENT -> LayerDrawable(
            arrayOf(
                ColorDrawable(backgroundColor),
                selectableBackgroundDrawable
            )
        )
        else -> selectableBackgroundDrawable
    }

    return StateListDrawable().apply {
        // An empty state set matches every state, so this single drawable is used whatever state
        // the view is in.
        addState(intArrayOf(), backgroundDrawable)
    }
}

fun TextView.setTextColorRes(@ColorRes colorRes: Int) {
    setTextColor(ContextCompat.getColor(context, colorRes))
}

fun Chip.bindUserChip(
    user: SelectableUser,
    closeListener: View.OnClickListener?,
    onClick: View.OnClickListener
) = bindChip(user.displayName(), user.image(), null, user, closeListener, onClick)

fun Chip.bindChip(
    name: String,
    image: GlideImage?,
    iconRes: Int?,
    tag: Any?,
    closeListener: View.OnClickListener?,
    onClick: View.OnClickListener
): Chip {
    this.tag = tag
    this.text = name

    setOnClickListener(onClick)

    isCloseIconVisible = closeListener != null

    setOnCloseIconClickListener(closeListener)

    // Clearing any earlier request on this chip keeps a late image from an earlier binding from
    // landing on a reused chip.
    Glide.with(this).clear(this)
    // A resource icon wins over an image; with neither, the icon is removed.
    when {
        iconRes != null -> setChipIconResource(iconRes)
        image != null -> {
            // The float icon size is rounded so the request and the placeholder share one pixel
            // size.
            val iconSize = chipIconSize.roundToInt()
            GlideHolder.avatarDrawableGlide
                .load(image.url)
                .override(iconSize)
                .placeholder(
                    image.placeholder(
                        context,
                        iconSize,
                        iconSize
                    )
                ).into(object : CustomViewTarget<Chip, Drawable>(this) {
                    override fun onResourceCleared(placeholder: Drawable?) {
                        // When Glide clears the request, the placeholder is put back as the icon.
                        view.chipIcon = placeholder
                    }

                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        view.chipIcon = resource
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        // Do nothing
                    }

                    override fun onResourceLoading(placeholder: Drawable?) {
                        // Do nothing
                    }
                })
        }
        else -> chipIcon = null
    }

    return this
}

fun View.showTooltip(@StringRes textRes: Int, parentView: View) {
    val contentView = View.inflate(context, R.layout.tooltip, null)

    contentView.findViewById<TextView>(R.id.tooltip_text).setText(textRes)
    // UNSPECIFIED measuring lets the popup take the content's natural size, which is then passed
    // to PopupWindow.
    contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

    val popupWindow = PopupWindow(
        contentView,
        contentView.measuredWidth,
        contentView.measuredHeight,
        true
    )

    val location = IntArray(2)

    this.getLocationOnScreen(location)
    popupWindow.animationStyle = R.style.TooltipAnimation

    // The x places the popup's center over this view's center: a view at x=100, 40 wide, with a
    // 120-wide popup gives 100 - 60 + 20 = 60. The y is the view's top minus half of each height,
    // for example 500 - 30 - 20 = 450 for a 60-high popup and a 40-high view.
    popupWindow.showAtLocation(
        parentView,
        Gravity.NO_GRAVITY,
        location[0] - contentView.measuredWidth / 2 + this.measuredWidth / 2,
        location[1] - contentView.measuredHeight / 2 - this.measuredHeight / 2
    )
}

fun View.showKeyboard(
    toggle: Boolean = false,
    delay: Long = 0
) {
    // With a delay the call reposts itself with delay 0, keeping toggle, so it runs the immediate
    // path later.
    if (delay > 0) {
        postDelayed(delay) {
            showKeyboard(toggle)
        }
        return
    }

    // Focus is requested first so the input method has this view to attach to.
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.run {
        if (toggle) {
            toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        } else {
            showSoftInput(this@showKeyboard, 0)
        }
    }
}

fun View.hideKeyboard(delay: Long = 0) {
    if (delay > 0) {
        postDelayed(delay) {
            hideKeyboard()
        }
        return
    }

    // Focus is cleared before hiding; the window token of this view identifies the window whose
    // keyboard is closed.
    clearFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.run {
        hideSoftInputFromWindow(windowToken, 0)
    }
}

fun View?.showSnackbar(@StringRes messageRes: Int, duration: Int = Snackbar.LENGTH_LONG, action: ((Snackbar) -> Unit)? = null) {
    // A null view is passed through unchanged to SnackbarHelper.
    SnackbarHelper.showSnackbarRes(this, messageRes, duration, action)
}

fun View?.showSnackbar(text: String, duration: Int = Snackbar.LENGTH_LONG, action: ((Snackbar) -> Unit)? = null) {
    SnackbarHelper.showSnackbar(this, text, duration, action)
}

fun EmptyView.setEmptyState() {
    setIconRes(R.drawable.ic_empty)
    setTitleRes(R.string.empty_title)
    setMessageRes(R.string.empty_message)
    clearAction()
}

fun Menu.addSearchMenuItem(
    context: Context,
    onNewQuery: (String) -> Unit,
    order: Int = 100,
    groupId: Int = Menu.NONE,
    text: String? = null,
    onExpand: ((MenuItem) -> Unit)? = null,
    onCollapse: ((MenuItem) -> Unit)? = null
): MenuItem = add(groupId, R.id.menu_search, order, R.string.search).apply {
    setIcon(R.drawable.ic_search)
    MenuItemCompat.setIconTintList(this, ContextCompat.getColorStateList(context, R.color.iconTint))
    setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
    val searchView = object : SearchView(context), SearchView.OnQueryTextListener {
        private val queryHandler: Handler = Handler()
        private val token = Any()

        init {
            setMaxWidth(Int.MAX_VALUE)
            setQueryHint(context.getString(R.string.search_hint))
            setOnQueryTextListener(this)
        }

        // A submit goes through the same debounce, so it is also delivered only after the delay.
        override fun onQueryTextSubmit(query: String): Boolean {
            return onQueryTextChange(query)
        }

        override fun onQueryTextChange(newText: String): Boolean {
            // Debounce: only the last query typed within 800 ms is delivered
            queryHandler.removeCallbacksAndMessages(token)
            queryHandler.postDelayed(800L, token) { onNewQuery(newText) }
            return true
        }
    }
    setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
        override fun onMenuItemActionExpand(item: MenuItem): Boolean {
            if (onExpand != null) {
                onExpand(item)
            }
            // Returning true lets the expand go ahead after the optional callback.
            return true
        }

        override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
            if (onCollapse != null) {
                onCollapse(item)
            }
            return true
        }
    })
    // The action view must be set before expandActionView, or there is no search view to expand.
    actionView = searchView
    if (text != null && text.isNotBlank()) {
        expandActionView()
        // Submitting the initial text routes it through onQueryTextSubmit, so onNewQuery receives
        // it after the delay.
        searchView.setQuery(text, true)
    }
}

fun Menu.addMenuItem(
    @IdRes itemId: Int,
    @StringRes title: Int,
    @DrawableRes icon: Int = 0,
    drawable: Drawable? = null,
    iconTint: ColorStateList? = null,
    showAs: Int = MenuItem.SHOW_AS_ACTION_NEVER,
    order: Int = 0,
    groupId: Int = Menu.NONE,
    visible: Boolean = true,
    onClick: (MenuItem) -> Unit
): MenuItem {
    // The item is looked up by id first, so repeated calls reuse it; icon, show-as flags and
    // onClick are only set when the item is created.
    var menuItem = findItem(itemId)

    if (menuItem == null) {
        menuItem = add(groupId, itemId, order, title).run {
            // A Drawable takes precedence over the icon resource id.
            when (drawable) {
                null -> setIcon(icon)
                else -> setIcon(drawable)
            }
            setShowAsActionFlags(showAs).setOnMenuItemClickListener {
                onClick(it)
                true
            }
        }
    }

    // Visibility and tint are applied on every call, including for an existing item; a null tint
    // is passed on as well.
    menuItem.isVisible = visible

    MenuItemCompat.setIconTintList(menuItem, iconTint)

    return menuItem
}

fun Menu.addIconMenuItem(
    context: Context,
    itemId: Int,
    @DrawableRes icon: Int,
    visible: Boolean,
    onClick: (MenuItem) -> Unit
): MenuItem {
    var menuItem = findItem(itemId)

    if (menuItem == null) {
        // The title is empty and visibility and tint are set only when the item is first created;
        // a later call with a different visible value leaves the existing item unchanged.
        menuItem = add(Menu.NONE, itemId, Menu.NONE, "")
            .setIcon(icon)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
            .setVisible(visible)
            .setOnMenuItemClickListener {
                onClick(it)
                true
            }

        MenuItemCompat.setIconTintList(menuItem, ContextCompat.getColorStateList(context, R.color.iconTint))
    }

    return menuItem
}

fun TextView.applyMask(mask: String) {
    // Each mask character becomes one slot, '_' a digit slot and every other character a
    // PhoneRules.rule slot, so the slot count equals the mask length.
    applySlots(mask.map { if (it == '_') PhoneRules.digit() else PhoneRules.rule(it) }.toTypedArray())
}

fun TextView.applySlots(slots: Array<Slot>) {
    // One formatter is created per call and shared by every later text change on this view.
    val formatter = PhoneFormatter.of(*slots)
    // Every change is laid into the slots again; the rewrite itself comes back equal and stops.
    doAfterTextChanged { text ->
        if (text == null) return@doAfterTextChanged
        formatter.input(text.toString())
        val formatted = formatter.toString()
        if (formatted != text.toString()) text.replace(0, text.length, formatted)
    }
}

fun addChip(parent: ChipGroup, tag: Any, text: String, image: GlideImage?, iconRes: Int? = null): Chip {
    val chip = Chip(parent.context)

    // The chip takes its context from parent but is not added to it here; with no close listener
    // its close icon stays hidden and clicks do nothing.
    chip.bindChip(text, image, iconRes, tag, null) { }

    return chip
}

/**
 * Suspends until the WebView calls back; the one-argument signature keeps the inner call on
 * WebView's own two-argument method rather than this extension.
 */
suspend fun WebView.evaluateJavascript(script: String): String? =
    suspendCoroutine { continuation ->
        this.evaluateJavascript(script) { result ->
            continuation.resume(
                if (result == "null") {
                    // The platform reports a missing value as the literal text null, which is
                    // mapped to a Kotlin null.
                    null
                } else {
                    // A string result comes back wrapped in quotes, so "\"abc\"" becomes abc;
                    // escapes inside the string are left as they are.
                    result.removeSurrounding("\"")
                }
            )
        }
    }

fun CoroutineViewBinder<BottomNavigationView>.bindBadge(data: Flow<Int>, @IdRes menuItem: Int) {
    collectFlow(data) { count ->
        var badge = view.getBadge(menuItem)

        // Styling is applied only when the badge is created, so an existing badge keeps its
        // settings.
        if (badge == null) {
            badge = view.getOrCreateBadge(menuItem).apply {
                lazyMethod.invoke(this, R.style.BadgeLabelStyle)
                // Offsets are given in dp and converted to pixels for this device, 2 dp vertically
                // and 4 dp horizontally.
                verticalOffset = 2.dpToPx(view.context.resources)
                horizontalOffset = 4.dpToPx(view.context.resources)
                backgroundColor = R.color.badgeBackground.getColor(view.context)
            }
        }

        if (count > 0) {
            badge.number = count
        } else {
            // A zero or negative count removes the badge; the next positive count recreates it and
            // styles it again.
            view.removeBadge(menuItem)
        }
    }
}

// Non-public BadgeDrawable method, looked up once by name
private val lazyMethod by lazy(LazyThreadSafetyMode.NONE) {
    // getDeclaredMethod throws if no method of this name takes an int, and isAccessible is
    // required before a non-public method can be invoked.
    BadgeDrawable::class.java.getDeclaredMethod("setTextAppearanceResource", Integer.TYPE).apply {
        isAccessible = true
    }
}
