/*
 * Holds one Glide request manager, set up by initGlide, and derives shared request builders from
 * it for plain, circle-cropped and rounded images. initGlide must run before any builder or loader
 * is used, because each lazy builder reads the lateinit glide on first access and keeps that
 * request manager from then on. Each suspend loader moves to the IO dispatcher, submits a request
 * and blocks on the returned future up to a timeout. On any failure it cancels the future and
 * yields null, or a placeholder for icons.
 */
package app.parcel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap
import app.imageloader.ImageUrlLoader
import app.ui.NumberFormatUtils
import co.quateto.core.model.ImageUrl
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestOptions
import com.belbero.model.GlideImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.util.concurrent.TimeUnit

object GlideHolder {

    /**
     * Suppressed because the object keeps, for as long as it lives, a request manager obtained
     * from the Context passed to initGlide.
     */
    @SuppressLint("StaticFieldLeak")
    lateinit var glide: RequestManager

    val plainBitmapRequest: RequestBuilder<Bitmap> by lazy {
        glide.asBitmap()
    }

    private val cloneBitmapRequest: RequestBuilder<Bitmap> by lazy {
        plainBitmapRequest.clone()
    }

    /**
     * CenterCrop first fills the target size, then CircleCrop masks the result to a circle.
     */
    val avatarGlide: RequestBuilder<Bitmap> by lazy {
        glide.asBitmap()
            .apply(
                RequestOptions().transform(
                    CenterCrop(),
                    CircleCrop()
                )
            )
    }

    /**
     * FitCenter scales the whole picture to fit before the circle cut, so nothing is cropped away
     * first as it is in avatarGlide.
     */
    val avatarDrawableGlide: RequestBuilder<Drawable> by lazy {
        glide.asDrawable()
            .apply(
                RequestOptions().transform(
                    FitCenter(),
                    CircleCrop()
                )
            )
    }

    /**
     * The corner radius comes from dpToPx(4), computed once when this builder is first accessed.
     */
    val roundedDrawableRequest: RequestBuilder<Drawable> by lazy {
        glide.asDrawable()
            .apply(
                RequestOptions().transform(
                    FitCenter(),
                    RoundedCorners(NumberFormatUtils.dpToPx(4))
                )
            )
    }

    fun initGlide(context: Context) {
        Glide.get(context).registry.apply {
            // Appending this factory lets load() accept ImageUrl models, which both
            // loadImageUrlBitmap overloads rely on.
            append(ImageUrl::class.java, InputStream::class.java, ImageUrlLoader.ImageUrlLoaderFactory(context))
        }
        // AUTOMATIC disk caching becomes the default for every request made from this manager,
        // including those built by the lazy builders.
        glide = Glide.with(context)
            .applyDefaultRequestOptions(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
    }

    suspend fun loadSimpleBitmap(url: String, timeout: Long = 10): Bitmap? {
        return withContext(Dispatchers.IO) {
            // The timeout is in seconds here (default 10 s), unlike the ImageUrl and GIF loaders,
            // which take milliseconds. get blocks this IO thread; a timeout or load error reaches
            // onFailure, which cancels the request, and null is returned.
            plainBitmapRequest.dontTransform().load(url).submit().let { bitmapFuture ->
                kotlin.runCatching {
                    bitmapFuture.get(timeout, TimeUnit.SECONDS)
                }.onFailure { bitmapFuture.cancel(true) }.getOrNull()
            }
        }
    }

    suspend fun loadAvatarBitmap(url: String, timeout: Long = 10): Bitmap? =
        withContext(Dispatchers.IO) {
            avatarGlide.load(url).submit().let { bitmapFuture ->
                kotlin.runCatching {
                    bitmapFuture.get(timeout, TimeUnit.SECONDS)
                }.onFailure { bitmapFuture.cancel(true) }.getOrNull()
            }
        }

    suspend fun loadAvatarIconCompat(
        image: GlideImage,
        context: Context,
        timeout: Long = 10
    ): IconCompat? {
        return withContext(Dispatchers.IO) {
            avatarGlide.load(image.url)
                .submit().let { bitmapFuture ->
                    kotlin.runCatching {
                        // Any failure falls back to the image's placeholder converted to a bitmap,
                        // so an icon is still produced when the load fails or times out.
                        bitmapFuture.get(timeout, TimeUnit.SECONDS)
                    }.onFailure { bitmapFuture.cancel(true) }.getOrDefault(image.placeholder(context).toBitmap())
                }?.let {
                    IconCompat.createWithBitmap(it)
                }
        }
    }

    suspend fun loadImageUrlBitmap(
        url: ImageUrl,
        timeout: Long = 10000,
        animate: Boolean = false
    ): Bitmap? = withContext(Dispatchers.IO) {
        plainBitmapRequest.dontTransform().useAnimationPool(animate).load(url).submit().let { bitmapFuture ->
            kotlin.runCatching {
                // The timeout is in milliseconds, so the default of 10000 matches the 10 s default
                // of the seconds-based loaders.
                bitmapFuture.get(timeout, TimeUnit.MILLISECONDS)
            }.onFailure { bitmapFuture.cancel(true) }.getOrNull()
        }
    }

    suspend fun loadGifDrawable(
        uri: Uri,
        timeout: Long = 10000,
        animate: Boolean = false
    ): GifDrawable? =
        withContext(Dispatchers.IO) {
            // Built directly from glide rather than from a shared builder, because asGif produces
            // a GifDrawable request.
            glide.asGif().dontTransform().useAnimationPool(animate).load(uri).submit().let { gifDrawableFuture ->
                kotlin.runCatching {
                    gifDrawableFuture.get(timeout, TimeUnit.MILLISECONDS)
                }.onFailure { gifDrawableFuture.cancel(true) }.getOrNull()
            }
        }

    /**
     * [imageUrl]'s bitmap within [cancelCtrl] ms; with [hires], only the full picture already held
     * in Glide's caches (it is not downloaded again), else null.
     */
    suspend fun loadImageUrlBitmap(imageUrl: ImageUrl, hires: Boolean = false, cancelCtrl: Long = 10000): Bitmap? =
        if (!hires) loadImageUrlBitmap(imageUrl, cancelCtrl) else withContext(Dispatchers.IO) {
            // With hires false, the call goes to the other overload with cancelCtrl as its
            // timeout; for example, 5000 waits up to 5 s. Otherwise the cache-only flag is set on
            // a clone, which leaves plainBitmapRequest as built. A cache miss fails the future and
            // yields null.
            plainBitmapRequest.clone().dontTransform().onlyRetrieveFromCache(true).load(imageUrl).submit().let { bitmapFuture ->
                kotlin.runCatching { bitmapFuture.get(cancelCtrl, TimeUnit.MILLISECONDS) }.onFailure { bitmapFuture.cancel(true) }.getOrNull()
            }
        }
}
