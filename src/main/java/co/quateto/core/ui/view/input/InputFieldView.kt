/*
 * Wraps a Material TextInputLayout and a leading icon inflated from view_input_field. It builds
 * the TextInputEditText in code, styled by inputFieldEditTextStyle, and adds it to the layout only
 * after the XML attributes are applied. Construction reads line counts, gravity, input type, hint,
 * helper text, icon, counter length, end icon and field margins from the InputFieldView
 * attributes. The icon tint follows focus and error state through updateIconTint, which runs from
 * drawableStateChanged, from typing and from setError. The remaining public methods forward hint,
 * helper text, icon, error and enabled state to the wrapped views.
 */
package co.quateto.core.ui.view.input

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import app.inputfield.errorField
import app.res.R
import app.ui.dpToPx
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale

class InputFieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Color resource last applied to the icon; it starts at 0, which is never a valid resource id,
     * so the first updateIconTint call always applies a tint.
     */
    private var iconColorState = 0

    @JvmField
    val inputLayout: TextInputLayout
    @JvmField
    val iconView: ImageView
    @JvmField
    val editText: TextInputEditText

    init {
        inflate(context, R.layout.view_input_field, this)
        inputLayout = findViewById(R.id.inputLayout)
        // Created here rather than inflated, and added to inputLayout only after the attributes
        // below are applied to it.
        editText = TextInputEditText(
            inputLayout.context,
            null,
            R.attr.inputFieldEditTextStyle
        )

        iconView = findViewById(R.id.icon)

        context.obtainStyledAttributes(attrs, R.styleable.InputFieldView, defStyleAttr, 0)
            .apply {

                if (hasValue(R.styleable.InputFieldView_minLines)) {
                    val lines = getInt(R.styleable.InputFieldView_minLines, 1)
                    editText.minLines = lines
                    // setLines fixes the height at this many lines, and a maxLines attribute read
                    // next raises the upper bound again, so the field starts at minLines and grows
                    // up to maxLines.
                    editText.setLines(lines)
                }

                if (hasValue(R.styleable.InputFieldView_maxLines)) {
                    editText.maxLines = getInt(R.styleable.InputFieldView_maxLines, 1)
                }

                editText.gravity = getInt(R.styleable.InputFieldView_gravity, Gravity.START or Gravity.CENTER_VERTICAL)

                editText.inputType = getInt(R.styleable.InputFieldView_inputType, EditorInfo.TYPE_CLASS_TEXT)

                // On by default. Once the text is non-empty, the error is turned off and the icon
                // tint recomputed, while empty text, such as after clearing the field, leaves the
                // error as it is.
                if (getBoolean(R.styleable.InputFieldView_resetErrorOnInput, true)) {
                    editText.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            if (!s.isNullOrEmpty()) {
                                inputLayout.isErrorEnabled = false
                                updateIconTint()
                            }
                        }

                        override fun afterTextChanged(s: Editable?) {
                        }
                    })
                }

                // Marks the end icon activated while the text has focus; another focus listener
                // set on editText later replaces this one.
                editText.setOnFocusChangeListener { v, hasFocus ->
                    inputLayout.setEndIconActivated(hasFocus)
                }

                inputLayout.isHintAnimationEnabled = getBoolean(R.styleable.InputFieldView_inputHintAnimationEnabled, true)

                // Goes through setInputHint so that the manufacturer-specific hint handling also
                // runs for the XML hint.
                setInputHint(getString(R.styleable.InputFieldView_inputHint))

                inputLayout.helperText = getString(R.styleable.InputFieldView_helperText)

                if (hasValue(R.styleable.InputFieldView_helperTextAppearance)) {
                    inputLayout.setHelperTextTextAppearance(
                        getResourceId(
                            R.styleable.InputFieldView_helperTextAppearance,
                            0
                        )
                    )
                }

                setIcon(getDrawable(R.styleable.InputFieldView_icon))

                // A maxLength of 0 or no value turns the counter off; a positive value only
                // configures the counter, and no length filter is set on editText here.
                val max = getInt(R.styleable.InputFieldView_maxLength, 0)

                inputLayout.isCounterEnabled = max > 0
                inputLayout.counterMaxLength = max

                getResourceId(R.styleable.InputFieldView_endIcon, 0).also {
                    // An endIcon attribute switches to a custom end icon with the default icon
                    // color, which endIconTint replaces when that attribute is set.
                    if (it > 0) {
                        inputLayout.setEndIconDrawable(it)
                        inputLayout.setEndIconTintList(ColorStateList.valueOf(
                            ContextCompat.getColor(context, R.color.input_icon_default)
                        ))

                        inputLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM

                        getResourceId(R.styleable.InputFieldView_endIconTint, 0).also { color ->
                            if (color > 0) {
                                inputLayout.setEndIconTintList(AppCompatResources.getColorStateList(
                                    getContext(),
                                    color
                                ))
                            }
                        }
                    }
                }

                (inputLayout.layoutParams as MarginLayoutParams).apply {
                    // Both field margins default to 16 dp and are written into inputLayout's
                    // existing layout params, which this cast expects to be margin params.
                    marginStart = getDimensionPixelSize(
                        R.styleable.InputFieldView_fieldMarginStart,
                        16.dpToPx(this@InputFieldView.resources)
                    )
                    marginEnd = getDimensionPixelSize(
                        R.styleable.InputFieldView_fieldMarginEnd,
                        16.dpToPx(this@InputFieldView.resources)
                    )
                }

                recycle()
            }

        inputLayout.addView(editText)
        // Lets this view's drawable state include its children's, so focus changes in editText
        // reach drawableStateChanged and retint the icon.
        setAddStatesFromChildren(true)
        updateIconTint()
        // Runs after addView, once editText sits inside inputLayout.
        fixMeizuHint()
    }

    private fun fixMeizuHint() {
        // Acts only when the manufacturer string contains MEIZU in any letter case: it writes the
        // edit text's hint back onto itself and makes the hint text color transparent.
        if (Build.MANUFACTURER.uppercase(Locale.US).contains("MEIZU")) {
            val oldHint: CharSequence? = editText.hint
            editText.hint = oldHint
            editText.setHintTextColor(Color.TRANSPARENT)
        }
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        updateIconTint()
    }

    private fun updateIconTint() {
        val hasFocus = editText.hasFocus()
        val isError = !inputLayout.error.isNullOrEmpty()

        // Error takes priority over focus: focused with an error gives the error color, focused
        // without one gives the focused color, and anything else gives the default.
        val colorId = when {
            hasFocus && !isError -> R.color.input_icon_focused
            isError -> R.color.input_icon_error
            else -> R.color.input_icon_default
        }

        // Skips re-tinting when the color would not change, since this runs on every drawable
        // state change.
        if (colorId != iconColorState) {
            iconColorState = colorId
            ImageViewCompat.setImageTintList(
                iconView,
                ColorStateList.valueOf(
                    ContextCompat.getColor(context, colorId)
                )
            )
        }
    }

    /**
     * Every new hint runs the manufacturer-specific hint handling again.
     */
    fun setInputHint(value: String?) {
        inputLayout.hint = value
        fixMeizuHint()
    }

    fun setInputType(value: Int) {
        editText.inputType = value
    }

    fun setInputHint(id: Int) {
        setInputHint(context.getString(id))
    }

    fun setHelperText(text: String) {
        inputLayout.helperText = text
    }

    fun setHelperText(id: Int) {
        setHelperText(context.getString(id))
    }

    fun setIcon(drawable: Drawable?) {
        if (drawable != null) {
            iconView.setImageDrawable(drawable)
            iconView.visibility = View.VISIBLE
        } else {
            iconView.visibility = View.GONE
        }
    }

    fun setIcon(id: Int) {
        setIcon(ContextCompat.getDrawable(context, id))
    }

    fun setError(error: CharSequence?) {
        // A null or blank error turns error display off, though the text is still stored.
        inputLayout.isErrorEnabled = !error.isNullOrBlank()
        inputLayout.error = error

        updateIconTint()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // The end icon is hidden while disabled, but only when an end icon mode is set.
        if (inputLayout.endIconMode != TextInputLayout.END_ICON_NONE) {
            inputLayout.isEndIconVisible = enabled
        }
        iconView.isEnabled = enabled
        editText.isEnabled = enabled
    }

    /**
     * Reads errorField's value from inputLayout; the cast throws if that value is not a
     * LinearLayout.
     */
    val endLayout: LinearLayout get() = errorField.get(inputLayout) as LinearLayout

    /**
     * Uses a safe cast, so nothing happens when that value is not a ViewGroup; an index of -1
     * appends the view at the end.
     */
    fun addEndView(view: View, index: Int = -1) {
        (errorField.get(inputLayout) as? ViewGroup)?.addView(view, index)
    }
}
