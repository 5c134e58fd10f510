package app.viewer

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.abs
import kotlin.math.min

/**
 * Zoom and drag for an [ImageView] shown inside [container]: pinch zooms the image (1x to 4x) and a
 * drag moves it while zoomed; at 1x a vertical drag moves the image away and, let go past a quarter
 * of the container's height, dismisses it, else it springs back. A single tap is a click. The
 * listeners hear of each of these. [dispose] takes the viewer off the image and resets it.
 */
class ImageViewer private constructor(
    private val imageView: ImageView,
    private val container: ViewGroup,
) {

    /** Told when the image starts and stops being moved, how far it is dragged, and when it is dismissed. */
    interface MoveListener {
        fun onMoveStart(view: ImageView)
        /** [offset]: how far the image is dragged, 0 (in place) to 1 (half the container's height). */
        fun onTranslated(view: ImageView, offset: Float)
        fun onMoveEnd(view: ImageView)
        fun onDismissed(view: ImageView)
    }

    /** Told of each change of the zoom; a scale of 1 is the image back at its own size. */
    interface ScaleListener {
        fun onScaleChanged(scale: Float, pivotX: Float, pivotY: Float)
    }

    interface ClickListener {
        fun onClicked(view: ImageView)
    }

    private var moveListener: MoveListener? = null
    private var scaleListener: ScaleListener? = null
    private var clickListener: ClickListener? = null
    private var moving = false
    private var lastX = 0f
    private var lastY = 0f

    /** Fullscreen: the image fills the container; otherwise it keeps its own size, placed by [setGravity]. */
    fun setFullscreen(fullscreen: Boolean) {
        if (fullscreen) {
            imageView.layoutParams = imageView.layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }

    /** Where the image sits in a FrameLayout container. */
    fun setGravity(gravity: Int) {
        (imageView.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = gravity
            imageView.layoutParams = it
        }
    }

    fun setMoveListener(listener: MoveListener) {
        moveListener = listener
    }

    fun setScaleListener(listener: ScaleListener) {
        scaleListener = listener
    }

    fun setClickListener(listener: ClickListener) {
        clickListener = listener
    }

    private val scaleDetector = ScaleGestureDetector(imageView.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scale = (imageView.scaleX * detector.scaleFactor).coerceIn(1f, 4f)
            imageView.pivotX = detector.focusX
            imageView.pivotY = detector.focusY
            imageView.scaleX = scale
            imageView.scaleY = scale
            if (scale == 1f) {
                imageView.translationX = 0f
                imageView.translationY = 0f
            }
            scaleListener?.onScaleChanged(scale, detector.focusX, detector.focusY)
            return true
        }
    })

    private val tapDetector = GestureDetector(imageView.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            clickListener?.onClicked(imageView)
            return true
        }
    })

    @SuppressLint("ClickableViewAccessibility")
    private fun attach() {
        imageView.setOnTouchListener { _, event ->
            scaleDetector.onTouchEvent(event)
            tapDetector.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.rawX
                    lastY = event.rawY
                }
                MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress && event.pointerCount == 1) drag(event)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> release()
            }
            true
        }
    }

    private fun drag(event: MotionEvent) {
        val dx = event.rawX - lastX
        val dy = event.rawY - lastY
        lastX = event.rawX
        lastY = event.rawY
        val zoomed = imageView.scaleX > 1f
        // At 1x only vertical drags move the image; sideways ones are left to the pages.
        if (!moving && (zoomed || abs(dy) > abs(dx)) && (dx != 0f || dy != 0f)) {
            moving = true
            container.parent?.requestDisallowInterceptTouchEvent(true)
            moveListener?.onMoveStart(imageView)
        }
        if (!moving) return
        if (zoomed) imageView.translationX += dx
        imageView.translationY += dy
        if (!zoomed) moveListener?.onTranslated(imageView, offset())
    }

    private fun offset() = min(1f, abs(imageView.translationY) / (container.height / 2f).coerceAtLeast(1f))

    private fun release() {
        if (!moving) return
        moving = false
        container.parent?.requestDisallowInterceptTouchEvent(false)
        if (imageView.scaleX > 1f) {
            moveListener?.onMoveEnd(imageView)
            return
        }
        if (offset() > 0.5f) {
            moveListener?.onDismissed(imageView)
            return
        }
        imageView.animate().translationY(0f).withEndAction {
            moveListener?.onTranslated(imageView, 0f)
            moveListener?.onMoveEnd(imageView)
        }.start()
    }

    /** Takes the viewer off the image: no more gestures, the image back at its own size and place. */
    fun dispose() {
        imageView.setOnTouchListener(null)
        imageView.animate().cancel()
        imageView.scaleX = 1f
        imageView.scaleY = 1f
        imageView.translationX = 0f
        imageView.translationY = 0f
        moveListener = null
        scaleListener = null
        clickListener = null
    }

    companion object {
        /** A viewer on [imageView] inside [container], set up by [setup]. */
        fun create(imageView: ImageView, container: ViewGroup, setup: ImageViewer.() -> Unit): ImageViewer =
            ImageViewer(imageView, container).apply {
                setup()
                attach()
            }
    }
}
