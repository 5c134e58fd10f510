/*
 * Shows one avatar in an image view. The image either comes from Glide, loading an
 * AbstractGlideImage URL into a lazily created AvatarDrawableTarget after showing the image's
 * placeholder, or is a fixed icon drawable that cancels any pending load. When online is true,
 * onDraw paints over the finished image: it first clears a transparent ring, then fills a colored
 * dot whose center onMeasure places on the bottom-right edge of the avatar circle. Style
 * attributes supply the dot radius, the ring gap and the dot color.
 */
package co.quateto.core.ui.view.avatar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import app.parcel.GlideHolder
import app.res.R
import avatar.AvatarDrawableTarget
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.belbero.model.AbstractGlideImage
import kotlin.math.min
import kotlin.math.sqrt

class AvatarImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val borderPaint: Paint
    private val avatarPaint: Paint

    /**
     * Radius of the online dot, read from onlineRadius; borderGap, read from onlineStroke, is how
     * far the cleared ring reaches beyond that radius.
     */
    private val borderWidth: Float
    private val borderGap: Float

    private val center = PointF()

    private val targetLazy = lazy {
        AvatarDrawableTarget(this)
    }

    var online: Boolean = false
        set(value) {
            field = value
            postInvalidate()
        }

    /**
     * Every avatar load goes through this builder, so assign it before setting avatar for the next
     * load to use it.
     */
    var glide: RequestBuilder<Drawable> = GlideHolder.avatarDrawableGlide

    var avatar: AbstractGlideImage? = null
        set(value) {
            // A null or equal value starts no request, so setting the same image again does not
            // reload it, and setting null leaves the current drawable and any running load in
            // place.
            if (value != null && field != value) {
                targetLazy.value.setPendingDrawable(value.placeholder(context))
                glide.load(value.url).into(targetLazy.value)
            }

            field = value
        }

    var icon: Drawable? = null
        set(value) {
            field = value
            if (value != null) {
                // A pending avatar load would replace the icon when it completes.
                if (targetLazy.isInitialized()) Glide.with(this).clear(targetLazy.value)
                setImageDrawable(value)
                // This goes through the avatar setter, which skips null, so it only forgets the
                // last image; setting that same image afterwards reloads it instead of being
                // ignored.
                avatar = null
            }
        }

    init {
        borderPaint = Paint().apply {
            // SRC_OUT with a transparent color leaves zero alpha wherever the circle is drawn,
            // erasing the avatar pixels under it.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
            color = Color.TRANSPARENT
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        avatarPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        context.obtainStyledAttributes(
            attrs,
            R.styleable.AvatarImageView,
            defStyleAttr,
            R.style.AvatarImageView
        ).also {
            borderWidth = it.getDimension(R.styleable.AvatarImageView_onlineRadius, 0f)
            borderGap = it.getDimension(R.styleable.AvatarImageView_onlineStroke, 0f)
            avatarPaint.color = it.getColor(R.styleable.AvatarImageView_onlineColor, Color.GREEN)
            it.recycle()
        }

        // Drawing into a software layer makes the SRC_OUT circle act on this view's own bitmap.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (online) {
            // Clear a transparent ring around the online dot, then draw the dot itself
            canvas.drawCircle(
                center.x,
                center.y,
                borderWidth + borderGap,
                borderPaint
            )

            canvas.drawCircle(center.x, center.y, borderWidth, avatarPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)


        // Uses the spec sizes rather than the measured size, and the smaller of the two for both
        // axes; for a 100 px square, 100 × 0.8536 ≈ 85.36 puts the center at (85.36, 85.36).
        val paddingX =
            (min(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
            ) * circleScale)

        center.set(paddingX, paddingX)
    }

    /**
     * For size 100 the avatar circle has center 50 and radius 50, and its 45° point is 50 + 50 ×
     * cos 45° ≈ 85.36, which is (2 + √2) / 4 ≈ 0.8536 of the size.
     */
    companion object {
        // Places the dot on the edge of the circular avatar at 45 degrees (bottom right)
        private val circleScale = ((2 + sqrt(2.0)) / 4).toFloat()
    }
}
