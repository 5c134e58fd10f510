package app.imageloader

import android.content.Context
import android.net.Uri
import app.res.StringIds
import ba.a_2
import ca.h_2
import co.quateto.core.model.ImageUrl
import ia.g_2
import ia.m_2
import ia.n_2
import ia.o_2
import ia.r_2
import java.io.InputStream
import qo.a0_2
import qo.e_2
import va.b_2

class ImageUrlLoader(
	private val context: Context,
	private val client: e_2.a_2,
	private val modelCache: m_2<ImageUrl, g_2>
) : n_2<ImageUrl, InputStream> {

	/**
	 * Lazy, so the string resource is read on the first URL build.
	 */
	private val baseUrl by lazy { context.getString(StringIds.IMAGE_PROXY_BASE_URL) }

	override fun a(model: ImageUrl): Boolean {
		return true
	}

	override fun b(model: ImageUrl, width: Int, height: Int, options: h_2): n_2.a_2<InputStream> {
		// An empty Uri fails fast instead of building a URL with no image path.
		if (model.uri == Uri.EMPTY) {
			throw IllegalArgumentException("Empty Uri")
		}
		// Cache key uses the preset size for both dimensions, ignoring the requested width and
		// height, so each model and preset maps to one URL.
		var loadUrl = modelCache.a(model, model.preset.size, model.preset.size)
		if (loadUrl == null) {
			loadUrl = g_2(buildUrl(model))
			modelCache.b(model, model.preset.size, model.preset.size, loadUrl)
		}
		return n_2.a_2(b_2(model.key), a_2(client, loadUrl))
	}

	private fun buildUrl(url: ImageUrl): String {
		// Base URL, then preset proxy parameters, then a slash and the original uri.
		return "${getBaseUrl()}${url.preset.imageProxyParameters()}/${url.uri}"
	}

	private fun getBaseUrl(): String {
		return baseUrl
	}

	class ImageUrlLoaderFactory(
		private val context: Context
	) : o_2<ImageUrl, InputStream> {

		private val client: a0_2 by lazy {
			a0_2()
		}

		/**
		 * All loaders from this factory share one cache and one client.
		 */
		private val cache = m_2<ImageUrl, g_2>()

		override fun c(multiFactory: r_2): ImageUrlLoader {
			return ImageUrlLoader(context, client, cache)
		}

		override fun a() {

		}

	}

}
