/*
 * Builds an empty-state panel in code: a centered icon, a title, a message and an action button,
 * stacked vertically. The constructor adds the four children, then applies any icon, text,
 * appearance, color and tint that the XML attributes or the default style supply. The action
 * button stays hidden until setActionText or setActionTextRes gives it a label and a click
 * handler. clearAction hides it again. Every setter returns the view, so calls can be chained.
 */
package com.belbero.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

import lk.EmptyViewStyleable
import lk.StyleRes

/**
 * defStyleAttr defaults to the style reference. Attributes left out of the layout XML can then
 * come from the theme.
 */
class EmptyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = StyleRes.EMPTY_VIEW_STYLE
) : LinearLayout(context, attrs, defStyleAttr) {

    private val iconView = AppCompatImageView(context)
    private val titleView = MaterialTextView(context)
    private val messageView = MaterialTextView(context)
    /**
     * The button is built with its own style reference, separate from the one this view uses.
     */
    private val actionButton = MaterialButton(context, null, StyleRes.BUTTON_STYLE)

    init {
        titleView.textAlignment = TEXT_ALIGNMENT_CENTER
        messageView.textAlignment = TEXT_ALIGNMENT_CENTER
        // A padding of 24dp applies on all four sides. The icon is fixed at 48dp square, and the
        // title sits 16dp and the message 8dp below the view above it.
        val padding = dpToPx(24)
        setPadding(padding, padding, padding, padding)
        orientation = VERTICAL
        addView(
            iconView,
            LayoutParams(dpToPx(48), dpToPx(48)).apply {
                gravity = Gravity.CENTER
            }
        )
        addView(
            titleView,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
                setMargins(0, dpToPx(16), 0, 0)
            }
        )
        addView(
            messageView,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPx(8)
                gravity = Gravity.CENTER
            }
        )
        addView(
            actionButton,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
        )
        // Each attribute is applied only when it is present. A missing attribute leaves that
        // child's default in place. Both fallback values to getResourceId are 0.
        context
            .obtainStyledAttributes(
                attrs, EmptyViewStyleable.STYLEABLE, defStyleAttr, 0
            )
            .apply {
                if (hasValue(EmptyViewStyleable.TITLE))
                    titleView.text =
                        getString(EmptyViewStyleable.TITLE)
                if (hasValue(EmptyViewStyleable.MESSAGE))
                    messageView.text =
                        getString(EmptyViewStyleable.MESSAGE)
                if (hasValue(EmptyViewStyleable.ICON))
                    iconView.setImageResource(
                        getResourceId(EmptyViewStyleable.ICON, 0)
                    )
                // The appearance is applied before the matching color. An explicit color attribute
                // therefore overrides any text color the appearance sets.
                if (hasValue(EmptyViewStyleable.TITLE_APPEARANCE))
                    applyTextStyle(
                        titleView, getResourceId(
                            EmptyViewStyleable.TITLE_APPEARANCE, 0
                        )
                    )
                if (hasValue(EmptyViewStyleable.TITLE_COLOR))
                    titleView.setTextColor(
                        getColor(
                            EmptyViewStyleable.TITLE_COLOR,
                            Color.BLACK
                        )
                    )
                if (hasValue(EmptyViewStyleable.MESSAGE_APPEARANCE))
                    applyTextStyle(
                        messageView, getResourceId(
                            EmptyViewStyleable.MESSAGE_APPEARANCE, 0
                        )
                    )
                if (hasValue(EmptyViewStyleable.MESSAGE_COLOR))
                    messageView.setTextColor(
                        getColor(
                            EmptyViewStyleable.MESSAGE_COLOR,
                            Color.BLACK
                        )
                    )
                if (hasValue(EmptyViewStyleable.ICON_TINT))
                    ImageViewCompat.setImageTintList(
                        iconView,
                        ColorStateList.valueOf(
                            getColor(
                                EmptyViewStyleable.ICON_TINT,
                                Color.LTGRAY
                            )
                        )
                    )
                // The TypedArray is recycled after all reads and must not be used afterwards.
                recycle()
            }
        // The button is hidden here, after setup, so a freshly built view shows no action.
        actionButton.visibility = GONE
    }

    /**
     * Applies a text appearance, then also copies its line height, which the appearance call on
     * its own does not set.
     */
    @SuppressLint("CustomViewStyleable", "ResourceType")
    private fun applyTextStyle(view: MaterialTextView, resId: Int) {
        TextViewCompat.setTextAppearance(view, resId)
        // Line height is read from the same appearance style. Index 0 is the single requested
        // attribute, and a missing value keeps the view's current line height.
        val textHeight = context.obtainStyledAttributes(
            resId,
            intArrayOf(StyleRes.TEXT_LINE_HEIGHT)
        ).run {
            getDimensionPixelSize(0, view.lineHeight).also {
                recycle()
            }
        }
        // The value in textHeight is a pixel size, because getDimensionPixelSize converts the
        // dimension before it is applied.
        view.setLineHeight(textHeight)
    }

    /**
     * Converts dp to pixels against this view's resources. The result sizes the padding, margins
     * and icon above.
     */
    fun dpToPx(dp: Int): Int = app.ui.dpToPx(dp, resources)

    /**
     * Clears the label and the click listener as well as hiding the button, so nothing from the
     * old action is left attached.
     */
    fun clearAction(): EmptyView {
        actionButton.text = null
        actionButton.setOnClickListener(null)
        actionButton.visibility = GONE
        return this
    }

    fun setActionTextRes(
        text: Int,
        action: () -> Unit
    ): EmptyView {
        // Resolves the string resource, then takes the same path as setActionText.
        return setActionText(context.getString(text), action)
    }

    fun setActionText(
        text: String,
        action: () -> Unit
    ): EmptyView {
        actionButton.text = text
        // The listener wraps action in a new lambda, so a later call replaces the previous
        // handler.
        actionButton.setOnClickListener { action() }
        actionButton.visibility = VISIBLE
        return this
    }

    /**
     * The resource variants pass the id to setText or setImageResource. The plain String variant
     * sets text directly.
     */
    fun setMessageRes(message: Int): EmptyView {
        messageView.setText(message)
        return this
    }

    fun setMessage(message: String): EmptyView {
        messageView.text = message
        return this
    }

    fun setIconRes(icon: Int): EmptyView {
        iconView.setImageResource(icon)
        return this
    }

    fun setTitleRes(title: Int): EmptyView {
        titleView.setText(title)
        return this
    }
}
