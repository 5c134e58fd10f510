/*
 * Draws up to maxCount square avatar images side by side, each as tall as the view and separated
 * by spacing. When the list is longer than maxCount, the last slot becomes a text giving how many
 * more there are. setImages decides the overflow, trims the list, resets the drawable and target
 * arrays and clears the earlier Glide targets. It starts new loads once the view has a height, and
 * otherwise waits for the next layout. Each load goes into an AvatarsFallbackTarget built with its
 * slot index and this view. setDrawableAt fills a slot and redraws it. onMeasure sizes the row
 * from the slot count and the overflow text, and onDraw places the slots with the same arithmetic.
 */
package co.quateto.core.ui.view.avatar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.core.content.res.getDimensionPixelSizeOrThrow
import androidx.core.content.res.getIntOrThrow
import androidx.core.content.res.getResourceIdOrThrow
import app.parcel.GlideHolder
import app.res.R
import avatar.AvatarsFallbackTarget
import com.belbero.model.GlideImage

/**
 * Draws a row of circular avatar images, followed by an overflow amount text
 * when there are more images than the maximum count.
 */
@SuppressLint("PrivateResource")
class AvatarsImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val maxCount: Int
    private val spacing: Int
    private val textPaint = TextPaint()

    /**
     * Baseline origin of the overflow text, set by measureOverflow during onMeasure.
     */
    private var overflowPosition = PointF(0f, 0f)
    private var overflowWidth = 0
    private var overflowAmount = 0
    private var hasOverflow: Boolean = false
    /**
     * One slot per shown avatar, null until its image arrives; setImages always resizes this array
     * together with targets.
     */
    private var drawables: Array<Drawable?> = emptyArray()
    private var targets: Array<AvatarsFallbackTarget?> = emptyArray()

    private var images = emptyList<GlideImage>()
    /**
     * Layout listener still waiting to load an earlier list, kept so that a newer setImages call
     * can remove it.
     */
    private var pendingLayoutListener: View.OnLayoutChangeListener? = null

    init {
        textPaint.isAntiAlias = true

        context.obtainStyledAttributes(attrs, R.styleable.AvatarsImageView, defStyleAttr, R.style.AvatarsImageView)
            .also { ta ->
                maxCount = ta.getIntOrThrow(R.styleable.AvatarsImageView_maxCount)
                // A maxCount of 5 or more makes construction throw IllegalArgumentException.
                require(maxCount < 5) { "Max limit is 5" }

                spacing = ta.getDimensionPixelSizeOrThrow(R.styleable.AvatarsImageView_spacing)

                val resourceId = ta.getResourceIdOrThrow(R.styleable.AvatarsImageView_textAppearance)
                val textAppearance = context.theme.obtainStyledAttributes(resourceId, R.styleable.TextAppearance)
                textPaint.color = textAppearance.getColor(R.styleable.TextAppearance_android_textColor, Color.BLACK)
                textPaint.textSize = textAppearance.getDimensionPixelSize(
                    R.styleable.TextAppearance_android_textSize,
                    0
                ).toFloat()

                textPaint.typeface = ResourcesCompat.getFont(
                    context,
                    textAppearance.getResourceId(
                        R.styleable.TextAppearance_fontFamily,
                        0
                    )
                )
                textAppearance.recycle()
                ta.recycle()
            }
    }

    /**
     * The text starts one spacing after the last avatar: with 3 slots, height 40 and spacing 8, x
     * = 3 × 48 = 144.
     */
    private fun measureOverflow(height: Int) {
        if (hasOverflow) {
            val r = Rect()
            textPaint.getTextBounds(
                overflowText,
                0,
                overflowText.length,
                r
            )

            // r.right, measured from the text origin, serves as the text width.
            overflowWidth = r.right

            val x = drawables.size.toFloat() * (spacing + height)
            // r.top is negative above the baseline, so the part of the text above the baseline is
            // centered vertically; with height 40 and top -10, y = 25 and the glyphs span 15 to
            // 25.
            val y = (height - r.top) / 2.toFloat()

            overflowPosition = PointF(x, y)
        } else {
            overflowWidth = 0
            overflowPosition = PointF(0f, 0f)
        }
    }

    private fun loadImages(images: List<GlideImage>) {
        // Loads only when the list matches both arrays in size, so every index stays within
        // bounds.
        if (images.size == targets.size && images.size == drawables.size) {
            images.forEachIndexed { index: Int, image ->
                val drawable = image.placeholder(context)
                // Targets are sized to measuredHeight, which is why setImages waits for a nonzero
                // height before calling this.
                val target =
                    AvatarsFallbackTarget(
                        measuredHeight,
                        measuredHeight,
                        index,
                        this,
                        drawable
                    )

                targets[index] = target

                // A blank URL loads the placeholder itself through Glide, so the slot still
                // receives a drawable through the same target.
                if (image.url.isBlank()) {
                    GlideHolder.avatarDrawableGlide.load(drawable).into(target)
                } else {
                    GlideHolder.avatarDrawableGlide.load(image.url).into(target)
                }
            }
        }
    }

    /**
     * Set avatar images
     */
    fun setImages(images: List<GlideImage>, total: Int = images.size) {
        if (images == this.images) {
            return
        }
        // Overflow depends only on images.size, while total only changes the number shown. With
        // maxCount 4, six images and total 10, three avatars are kept and overflowAmount is 10 - 4
        // + 1 = 7, the count not drawn.
        hasOverflow = images.size > maxCount
        overflowAmount = total - maxCount + 1

        // With overflow, one slot is given to the text, so only maxCount - 1 images are kept.
        val avatars =
            images.take(if (hasOverflow) maxCount - 1 else maxCount)

        drawables = arrayOfNulls(avatars.size)
        // Earlier targets are cleared before the array is replaced, cancelling their loads.
        targets.forEach {
            GlideHolder.glide.clear(it)
        }
        targets = arrayOfNulls(avatars.size)
        requestLayout()

        // Removes a listener left by an earlier call so it cannot load its older list into the new
        // arrays.
        pendingLayoutListener?.let { removeOnLayoutChangeListener(it) }
        pendingLayoutListener = null
        // A nonzero measured height means the target size is known; otherwise loading waits for
        // the next layout pass.
        if (measuredHeight != 0) {
            loadImages(avatars)
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself, so the load runs once for each setImages call.
                    v.removeOnLayoutChangeListener(this)
                    pendingLayoutListener = null
                    loadImages(avatars)
                }

            }.also { pendingLayoutListener = it })
        }

        this.images = avatars
    }

    fun setDrawableAt(pos: Int, drawable: Drawable?) {
        // Indexes beyond the current slot count are ignored, for example after setImages has
        // shrunk the arrays.
        if (pos < drawables.size) {
            drawables[pos] = drawable
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        drawables.forEachIndexed { index, drawable ->
            val height = measuredHeight
            // Slot i spans from (height + spacing) × i to that value plus height; with height 40
            // and spacing 8, slot 2 covers 96 to 136. Null slots are skipped.
            drawable?.setBounds(
                (height + spacing) * index,
                0,
                height * (index + 1) + spacing * index,
                height
            )
            drawable?.draw(canvas)
        }

        if (hasOverflow) {
            canvas.drawText(
                overflowText,
                overflowPosition.x,
                overflowPosition.y,
                textPaint
            )
        }
    }

    /**
     * Formatted from the avatars_amount string with overflowAmount and rebuilt on every access.
     */
    private val overflowText: String
        get() = context.getString(R.string.avatars_amount, overflowAmount)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // n slots need n - 1 gaps, while zero or one slot needs none.
        val spaces = when {
            drawables.size >= 2 -> {
                drawables.size - 1
            }
            else -> 0
        }

        measureOverflow(height)

        // With 3 slots, height 40, spacing 8 and a text width of 20, the width is 120 + 16 + 28 =
        // 164, which matches the text ending at 144 + 20. The height is taken straight from the
        // spec.
        setMeasuredDimension(
            drawables.size * height + spaces * spacing +
                    if (hasOverflow) overflowWidth + spacing else 0,
            height
        )
    }
}
