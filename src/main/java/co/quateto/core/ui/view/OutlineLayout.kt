/*
 * Draws an outlined field frame with four children. A hint sits at top start, and a container
 * whose CutoutBorderDrawable background leaves a gap in the border for that hint. A leading icon
 * sits at start, and a helper or error line sits below. Content views added through addView go
 * into the inner container, and the first of them drives the look. If it is pressed or focused,
 * the frame is highlighted; otherwise it shows the error state if an error is set, else the normal
 * state. onMeasure measures the hint and helper first, so their sizes can set the cutout and the
 * container and icon margins before the real FrameLayout measure.
 */
package co.quateto.core.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.widget.TextViewCompat
import app.res.R
import app.ui.dpFloatToPx
import app.ui.dpToPx
import app.widget.CutoutBorderDrawable

open class OutlineLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
{
    protected val stateNormal = 0
    /**
     * The -1 start matches no state constant, so the first enterNormalState in init always applies
     * colors and helper text.
     */
    protected var currentState: Int = -1
    /**
     * Re-entry guard for drawableStateChanged.
     */
    private var updatingState = false

    /**
     * Background of the container; updateCutout positions the gap where the hint overlaps the
     * border.
     */
    protected val cutout = CutoutBorderDrawable()
    protected val hintView = AppCompatTextView(context)
    protected val helperTextView = AppCompatTextView(context)
    protected val iconView = AppCompatImageView(context)

    protected val container = FrameLayout(context)

    /**
     * hintStartMargin and containerStartMargin are combined in updateCutout, because the cutout is
     * drawn in container coordinates while the hint is placed relative to this view.
     */
    protected val hintStartMargin = 70.dpToPx(resources)
    protected val hintOutlinePadding = 4.dpToPx(resources)
    protected val containerStartMargin = 56.dpToPx(resources)
    protected val defaultOutlineWidth = 1.2f.dpFloatToPx(resources)
    protected val highlightedOutlineWidth = 2.dpToPx(resources).toFloat()

    protected val colorGray = ContextCompat.getColor(context, R.color.gray)
    protected val colorTextLight = ContextCompat.getColor(context, R.color.textLight)
    protected val colorIcon = ContextCompat.getColor(context, R.color.icon)
    protected val colorOrange = ContextCompat.getColor(context, R.color.orange)
    protected val colorRed = ContextCompat.getColor(context, R.color.red)

    protected val stateError = 1
    protected val stateHighlighted = 2

    /**
     * An empty error means no error. helper is shown in the normal and highlighted states, and
     * error replaces it in the error state.
     */
    protected var error = ""
    protected var helper = ""

    init {
        setWillNotDraw(true)

        // Lets the pressed and focused flags of the child inside the container reach this view's
        // drawable state, which then calls drawableStateChanged and updateState.
        setAddStatesFromChildren(true)
        container.setAddStatesFromChildren(true)

        val attributes = context.obtainStyledAttributes(attrs, R.styleable.OutlineLayout)

        val hintTextAppearance = R.style.OutlineText
        TextViewCompat.setTextAppearance(hintView, hintTextAppearance)
        hintView.text = attributes.getString(R.styleable.OutlineLayout_hint)
        // INVISIBLE rather than GONE keeps the hint laid out, so a hint-less field keeps the same
        // frame geometry.
        hintView.visibility = if (hintView.text.isEmpty()) View.INVISIBLE else View.VISIBLE
        val hintViewLayoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        hintViewLayoutParams.gravity = Gravity.TOP or Gravity.START
        hintViewLayoutParams.marginStart = hintStartMargin
        hintView.layoutParams = hintViewLayoutParams

        // super.addView is needed because addView in this class redirects children into the
        // container.
        super.addView(hintView)

        container.background = cutout
        val containerLayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        containerLayoutParams.marginStart = containerStartMargin
        containerLayoutParams.marginEnd = 16.dpToPx(container.resources)
        container.layoutParams = containerLayoutParams
        super.addView(container)

        // The icon is optional; without the attribute the view is still added and keeps its fixed
        // size and margin.
        if (attributes.hasValue(R.styleable.OutlineLayout_icon)) {
            val icon = attributes.getResourceId(R.styleable.OutlineLayout_icon, 0)
            iconView.setImageResource(icon)
        }
        val iconSize = 24.dpToPx(iconView.resources)
        val iconViewLayoutParams = LayoutParams(iconSize, iconSize)
        iconViewLayoutParams.gravity = Gravity.START
        iconViewLayoutParams.marginStart = 16.dpToPx(iconView.resources)
        iconView.layoutParams = iconViewLayoutParams
        super.addView(iconView)

        // The helper shares the hint's text appearance; its color is then overwritten by each
        // applyState call.
        TextViewCompat.setTextAppearance(helperTextView, hintTextAppearance)
        val helperTextLayoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        helperTextLayoutParams.gravity = Gravity.BOTTOM or Gravity.START
        helperTextLayoutParams.marginStart = 70.dpToPx(helperTextView.resources)
        helperTextLayoutParams.marginEnd = 30.dpToPx(helperTextView.resources)
        helperTextView.layoutParams = helperTextLayoutParams
        super.addView(helperTextView)

        cutout.cornerRadius = 4.dpToPx().toFloat()

        // The helper must be read before enterNormalState, which is what puts it into
        // helperTextView.
        helper = attributes.getString(R.styleable.OutlineLayout_helper) ?: ""

        enterNormalState()
        attributes.recycle()
    }

    /**
     *  Show error message
     */
    fun showError(error: String?) {
        this.error = error ?: ""
        if (error.isNullOrEmpty())
            enterNormalState()
        else
            enterErrorState()
    }

    protected fun enterNormalState() {
        if (currentState != stateNormal) {
            currentState = stateNormal
            applyState(colorGray, colorTextLight, defaultOutlineWidth, helper, tintIcon = false)
        }
    }

    /**
     * Both texts take textColor. The icon is tinted with the outline color, except when tintIcon
     * is false (normal state), which uses colorIcon. Null or empty helper text makes the helper
     * GONE, and onMeasure then drops the container's bottom margin.
     */
    private fun applyState(
        outlineColor: Int, textColor: Int, outlineWidth: Float, helperText: String?,
        tintIcon: Boolean = true
    ) {
        hintView.setTextColor(textColor)
        helperTextView.setTextColor(textColor)
        helperTextView.text = helperText
        helperTextView.visibility = if (helperText.isNullOrEmpty()) View.GONE else View.VISIBLE
        iconView.imageTintList = if (tintIcon)
            ColorStateList.valueOf(outlineColor) else ColorStateList.valueOf(colorIcon)
        cutout.strokeColor = outlineColor
        cutout.strokeWidth = outlineWidth
    }

    protected fun enterHighlightedState() {
        if (currentState != stateHighlighted) {
            currentState = stateHighlighted
            applyState(colorOrange, colorOrange, highlightedOutlineWidth, helper)
        }
    }

    protected fun enterErrorState() {
        // Also re-applies while already in the error state if the message differs, e.g.
        // showError("A") followed by showError("B").
        if (currentState != stateError || helperTextView.text.toString() != error) {
            currentState = stateError
            applyState(colorRed, colorRed, highlightedOutlineWidth, error)
        }
    }

    private fun updateState() {
        // Only the first container child is checked; with an empty container the state is left
        // unchanged.
        container.children.firstOrNull()?.let { child ->
            if (child.isPressed || child.isFocused)
                enterHighlightedState()
            else if (error.isNotEmpty())
                enterErrorState()
            else
                enterNormalState()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // All children are measured with this view's specs first, so the hint and helper heights
        // are known before the margins below are set. super.onMeasure then measures again using
        // those margins.
        children.forEach { child -> measureChild(child, widthMeasureSpec, heightMeasureSpec) }

        updateCutout()

        val containerLayoutParams = container.layoutParams as MarginLayoutParams
        // Example: a visible helper measuring 40 px gives a bottom margin of 4.dpToPx plus 40; a
        // GONE helper gives 0.
        containerLayoutParams.bottomMargin = if (helperTextView.visibility == View.VISIBLE)
            4.dpToPx(resources) + helperTextView.measuredHeight else 0
        // Half the hint height moves the container's top border down to run through the middle of
        // the hint text.
        containerLayoutParams.topMargin = hintView.measuredHeight / 2

        val iconLayoutParams = iconView.layoutParams as MarginLayoutParams
        iconLayoutParams.topMargin = 12.dpToPx(resources) + hintView.measuredHeight / 2

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun updateCutout() {
        // The gap starts at (hintStartMargin - containerStartMargin - hintOutlinePadding) inside
        // the container and spans the hint width plus padding on both sides. The first argument
        // drops the gap when the hint is not visible. Measured sizes come from the last measure
        // pass.
        cutout.setCutoutBounds(
            hintView.visibility == View.VISIBLE,
            (hintStartMargin - containerStartMargin - hintOutlinePadding).toFloat(),
            hintView.measuredWidth.toFloat() + hintOutlinePadding * 2,
            hintView.measuredHeight.toFloat()
        )
    }

    fun updateHintVisibility(condition: Boolean) {
        // An empty hint text stays hidden even when condition is true.
        hintView.visibility = if (!condition || hintView.text.isEmpty()
            ) View.INVISIBLE else View.VISIBLE
        updateCutout()
    }

    fun setHint(resourceId: Int) {
        // Forces VISIBLE without calling updateCutout, so the border gap follows on the next
        // onMeasure.
        hintView.setText(resourceId)
        hintView.visibility = View.VISIBLE
    }

    fun setHint(value: String) {
        hintView.text = value
        hintView.visibility = View.VISIBLE
    }

    fun setIcon(resourceId: Int) { iconView.setImageResource(resourceId) }

    /**
     * Children declared in XML arrive through addView(child, params) and therefore also end up in
     * the container.
     */
    override fun addView(child: View) { container.addView(child) }

    override fun addView(child: View, params: ViewGroup.LayoutParams) { container.addView(child, params) }

    override fun drawableStateChanged() {
        if (updatingState)
            return
        // While the flag is set, nested drawableStateChanged calls return at once, so updateState
        // runs only once per outer call.
        updatingState = true
        super.drawableStateChanged()
        updateState()
        updatingState = false
    }
}
