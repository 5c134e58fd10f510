/*
 * Glide model loader that turns an ImageUrl into an image-proxy address and streams it over
 * OkHttp. The factory owns one lazily created OkHttpClient and one ModelCache and hands both to
 * every loader it builds, so built URLs are reused across loaders.
 */
package app.imageloader

import android.content.Context
import android.net.Uri
import app.res.StringIds
import co.quateto.core.model.ImageUrl
import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelCache
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import java.io.InputStream
import okhttp3.Call
import okhttp3.OkHttpClient

class ImageUrlLoader(
	private val context: Context,
	private val client: Call.Factory,
	private val modelCache: ModelCache<ImageUrl, GlideUrl>
) : ModelLoader<ImageUrl, InputStream> {

	private val baseUrl by lazy { context.getString(StringIds.IMAGE_PROXY_BASE_URL) }

	/**
	 * Claims every ImageUrl, so an unusable one fails later in buildLoadData.
	 */
	override fun handles(model: ImageUrl): Boolean {
		return true
	}

	/**
	 * Glide's requested width and height are ignored; the preset size is used for both cache
	 * dimensions instead.
	 */
	override fun buildLoadData(model: ImageUrl, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream> {
		if (model.uri == Uri.EMPTY) {
			throw IllegalArgumentException("Empty Uri")
		}
		// The cache lookup happens before URL building, so the string is assembled only once per
		// model and preset size.
		var loadUrl = modelCache.get(model, model.preset.size, model.preset.size)
		if (loadUrl == null) {
			loadUrl = GlideUrl(buildUrl(model))
			modelCache.put(model, model.preset.size, model.preset.size, loadUrl)
		}
		// The Glide cache key comes from model.key, not from the URL, so two models with equal
		// keys share a cached image.
		return ModelLoader.LoadData(ObjectKey(model.key), OkHttpStreamFetcher(client, loadUrl))
	}

	private fun buildUrl(url: ImageUrl): String {
		// With base B, preset parameters P and uri U, the result is "BP/U"; no separator is added
		// between B and P.
		return "$baseUrl${url.preset.imageProxyParameters()}/${url.uri}"
	}

	class ImageUrlLoaderFactory(
		private val context: Context
	) : ModelLoaderFactory<ImageUrl, InputStream> {

		private val client: OkHttpClient by lazy {
			OkHttpClient()
		}

		private val cache = ModelCache<ImageUrl, GlideUrl>()

		override fun build(multiFactory: MultiModelLoaderFactory): ImageUrlLoader {
			return ImageUrlLoader(context, client, cache)
		}

		override fun teardown() {

		}

	}

}
