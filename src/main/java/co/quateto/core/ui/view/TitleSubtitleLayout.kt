/*
 * Collapsing toolbar header built from the title_subtitle layout, holding a toolbar, an avatar and
 * a title/subtitle block. When its direct parent is an AppBarLayout, an offset listener fades the
 * title block as the bar collapses. Once the block has fully faded, its texts are copied into the
 * toolbar's title and subtitle, and they are cleared again when it reappears. The remaining
 * properties read and write the avatar view and the two text views.
 */
package co.quateto.core.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import app.res.R
import co.quateto.core.ui.view.avatar.AvatarImageView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.model.AbstractGlideImage

class TitleSubtitleLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CollapsingToolbarLayout(context, attrs, defStyleAttr) {

    val toolbar: MaterialToolbar
    val avatarView: AvatarImageView
    private val titleHolder: View

    init {
        inflate(context, R.layout.title_subtitle, this)

        setBackgroundColor(ContextCompat.getColor(context, R.color.background))

        val attributes = context.obtainStyledAttributes(
            attrs, R.styleable.TitleSubtitleLayout, defStyleAttr, 0
        )

        findViewById<TextView>(R.id.titleTextView).text = attributes.getString(
            R.styleable.TitleSubtitleLayout_title)
        findViewById<TextView>(R.id.subtitleTextView).text = attributes.getString(
            R.styleable.TitleSubtitleLayout_subtitle)

        attributes.recycle()

        // Turns off CollapsingToolbarLayout's own title, so text appears only in the title block
        // or the toolbar.
        isTitleEnabled = false

        toolbar = findViewById(R.id.toolbar)
        avatarView = findViewById(R.id.avatar)
        titleHolder = findViewById(R.id.titleSubtitleHolder)
    }

    /**
     * Held in a field so the same listener instance is registered.
     */
    private val offsetListener = object : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            onAppBarOffset(appBarLayout, verticalOffset)
        }
    }

    private fun onAppBarOffset(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Fades over the first 80% of the holder's height. With height 100, dy is 80: an offset of
        // 0 gives alpha 1, -40 gives 0.5, -80 gives 0, and -100 gives -0.25.
        val dy = 0.8f * titleHolder.height
        val alpha = (verticalOffset + dy) / dy
        // Skips the work when the offset yields the same alpha as before.
        if (titleHolder.alpha != alpha) {
            titleHolder.alpha = alpha
            // At alpha 0 or below, the block is invisible, so the toolbar takes over showing the
            // title and subtitle.
            if (alpha <= 0) {
                toolbar.title = findViewById<TextView>(R.id.titleTextView).text
                toolbar.subtitle = findViewById<TextView>(R.id.subtitleTextView).text
            } else if (alpha > 0)
            {
                toolbar.title = null
                toolbar.subtitle = null
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val parent = parent

        (parent as? AppBarLayout)?.addOnOffsetChangedListener(offsetListener)
    }

    var avatar: AbstractGlideImage?
        get() = avatarView.avatar

        set(value) {
            // A null avatar hides the avatar view.
            avatarView.isVisible = value != null
            avatarView.avatar = value
        }

    var online: Boolean
        get() = avatarView.online

        set(value) { avatarView.online = value }

    var titleText: CharSequence?
        get() = findViewById<TextView>(R.id.titleTextView).text

        set(value) { findViewById<TextView>(R.id.titleTextView).text = value ?: "" }

    var subtitleText: CharSequence?
        get() = findViewById<TextView>(R.id.subtitleTextView).text

        set(value) {
            val subtitleTextView = findViewById<TextView>(R.id.subtitleTextView)
            subtitleTextView.text = value ?: ""
            // A null or blank subtitle makes the view GONE so it takes no space; the text is still
            // set.
            subtitleTextView.isVisible = value != null && !value.isBlank()
        }
}
