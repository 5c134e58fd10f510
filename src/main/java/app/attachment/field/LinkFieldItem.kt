/*
 * Edits a link-valued property in a list item and shows a preview card for it. The holder binds
 * the text field two-way to `valueFlow`, so `valueFlow` feeds the text, the `value` getter, the
 * end-icon visibility and the preview lookup. When the text contains a web URL, `showPreview`
 * either reads a cached `LinkPreview` from the item or fetches and parses the page through
 * `fetchLinkPreview`. Losing focus sends the current text through `inputChannel`. Both the end
 * icon and the preview card open the current value as an https URI in a custom tab.
 */
package app.attachment.field

import android.graphics.PorterDuff
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.util.PatternsCompat
import app.inputfield.bindText
import app.inputfield.setFocusLostListener
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.parcel.GlideHolder
import app.ui.getTintedDrawable
import app.ui.binding.enabled
import app.ui4.openInCustomTab
import app.ui4.toHttpsUri
import co.quateto.core.ui.view.input.InputFieldView
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.google.android.material.textfield.TextInputLayout
import com.belbero.model.message.LinkPreview
import com.belbero.model.properties.Property
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

class LinkFieldItem(
	override val property: Property,
	value: String?,
	val enabled: Flow<Boolean>
) : DecoratedItem<LinkFieldItem.Holder>(), PropertyItem<String>, VisibilityProvider {

	/**
	 * A null initial value becomes an empty string, so `value` is never null and a new item starts
	 * with no preview.
	 */
	val valueFlow = MutableStateFlow(value ?: "")
	override val inputChannel = Channel<String>()
	override val visible = MutableStateFlow<Boolean>(false)
	override val layoutRes = R.layout.item_link_field

	override val type = R.id.link_field_type
	private val previews = mutableMapOf<String, LinkPreview>()

	override val value: String
		get() = valueFlow.value

	override fun getViewHolder(view: View) = Holder(view)

	/**
	 * Returns null when any step throws, because of `runCatching`/`getOrNull`. It also returns
	 * null when the page has neither a title nor a description.
	 */
	private suspend fun fetchLinkPreview(url: String): LinkPreview? {
		return withContext(Dispatchers.Default) {
			runCatching {
				val uri = url.toHttpsUri()
				var title: String?
				var description: String?
				var imageUrl: String?

				val doc = Jsoup.connect(uri.toString()).get()
				val ogTitle = doc.select("meta[property=og:title]").attr("content")
				// Jsoup's `attr` returns an empty string when nothing matches, so a page without
				// og:title falls back to its `<title>`.
				title = if (ogTitle.isNullOrBlank()) doc.title() else ogTitle
				description = doc.select("meta[name=description]").attr("content")
				if (description.isNullOrBlank()) {
					description = doc.select("meta[name=Description]").attr("content")
				}
				if (description.isNullOrBlank()) {
					description = doc.select("meta[property=og:description]").attr("content")
				}
				imageUrl = doc.select("meta[property=og:image]")
					.takeIf { it.size > 0 }?.attr("content")
				if (imageUrl == null) {
					imageUrl = doc.select("link[rel=image_src]").attr("href")
				}
				// An image alone is not enough: a page with only og:image yields no preview.
				if (!title.isNullOrEmpty() || !description.isNullOrEmpty()) {
					val host = uri.host ?: ""
					// The raw `url` text is passed here rather than the https form of `uri`.
					LinkPreview(title, description, imageUrl, host, url, url, null)
				} else null
			}.getOrNull()
		}
	}

	class Holder(itemView: View) : CoroutineViewHolder<LinkFieldItem>(itemView) {

		private val inputField = itemView.findViewById<InputFieldView>(R.id.inputField)
		private val previewContainer = itemView.findViewById<View>(R.id.previewContainer)

		private val titleView = itemView.findViewById<TextView>(R.id.titleView)
		private val descriptionView = itemView.findViewById<TextView>(R.id.descriptionView)
		private val domainView = itemView.findViewById<TextView>(R.id.domainView)
		private val imageView = itemView.findViewById<ImageView>(R.id.imageView)
		private val previewGroup = itemView.findViewById<View>(R.id.previewGroup)
		private val previewProgress = itemView.findViewById<View>(R.id.previewProgress)

		/**
		 * The click listeners read `valueFlow` when clicked, not when bound, so they follow later
		 * edits without rebinding.
		 */
		override fun bindView(item: LinkFieldItem, payloads: List<Any>) {
			inputField.setInputHint(item.property.name)
			inputField.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
			inputField.inputLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM)
			inputField.inputLayout.setEndIconDrawable(
				R.drawable.ic_link.getTintedDrawable(itemView.context, mode = PorterDuff.Mode.DST)
			)

			inputField.inputLayout.setEndIconOnClickListener {
				val url = item.valueFlow.value.toHttpsUri()
				url.openInCustomTab(it.context)
			}

			previewContainer.setOnClickListener {
				val url = item.valueFlow.value.toHttpsUri()
				url.openInCustomTab(it.context)
			}
		}

		override fun onItemAttached(item: LinkFieldItem) {
			launchBinding(inputField) {
				bindText(item.valueFlow, true)
				enabled(item.enabled)
				// `find()` accepts a URL anywhere in the text, so "see example.com" counts as a
				// match. The matching runs on `Default`, and only the view call switches to
				// `Main`.
				collectIn(item.valueFlow, Dispatchers.Default) { value ->
					val urlMatcher = PatternsCompat.WEB_URL.matcher(value)
					val matches = urlMatcher.find()

					withContext(Dispatchers.Main) {
						inputField.inputLayout.setEndIconVisible(matches)
					}
				}
				collectFlow(item.visible) { enabled ->
					item.applyImeOptions(view.editText, enabled)
				}
				setFocusLostListener { currentValue ->
					binderScope.launch {
						item.inputChannel.send(currentValue)
					}
				}
			}

			val link = item.valueFlow

			collectLatestSafely(link, "preview") {
				// Blank text skips the regex and counts as no match, which hides the end icon and
				// the preview.
				val matches = if (it.isBlank()) false else {
					val urlMatcher = PatternsCompat.WEB_URL.matcher(it)
					urlMatcher.find()
				}
				inputField.inputLayout.setEndIconVisible(matches)
				item.showPreview(matches, it)
			}
		}

		private suspend fun LinkFieldItem.showPreview(
			matches: Boolean,
			url: String
		) {
			if (matches) {
				// A cache hit is shown at once, without the one-second wait or the spinner.
				val linkPreview = previews[url]
				if (linkPreview != null) {
					titleView.text = linkPreview.title
					descriptionView.text = linkPreview.description
					domainView.text = linkPreview.domain

					// the container may have been hidden by an earlier value or another item
					previewContainer.visibility = View.VISIBLE
					previewProgress.visibility = View.GONE
					previewGroup.visibility = View.VISIBLE

					GlideHolder.plainBitmapRequest.load(linkPreview.imageUrl)
						.placeholder(R.drawable.link_placeholder)
						.transform(
							CenterCrop(),
							RoundedCorners(imageView.resources.getDimensionPixelSize(R.dimen.link_preview_radius))
						)
						.into(imageView)
				} else {
					// A cache miss waits one second before it shows the spinner and starts the
					// network fetch.
					delay(1000)
					previewContainer.visibility = View.VISIBLE

					previewProgress.visibility = View.VISIBLE
					previewGroup.visibility = View.GONE

					val preview = fetchLinkPreview(url)
					if (preview != null) {
						previews[url] = preview

						titleView.text = preview.title
						descriptionView.text = preview.description
						domainView.text = preview.domain

						previewProgress.visibility = View.GONE
						previewGroup.visibility = View.VISIBLE

						GlideHolder.plainBitmapRequest.load(preview.imageUrl)
							.placeholder(R.drawable.link_placeholder)
							.transform(
								CenterCrop(),
								RoundedCorners(imageView.resources.getDimensionPixelSize(R.dimen.link_preview_radius))
							)
							.into(imageView)
					} else {
						// A failed or empty fetch hides the whole card instead of leaving the
						// spinner running.
						previewContainer.visibility = View.GONE
					}
				}

			} else {
				// The text and image are cleared so that stale content does not flash when the
				// card is shown again for another URL.
				titleView.text = null
				descriptionView.text = null
				domainView.text = null

				imageView.setImageDrawable(null)
				previewContainer.visibility = View.GONE
			}
		}
	}
}
