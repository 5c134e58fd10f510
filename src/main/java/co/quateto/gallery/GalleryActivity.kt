/*
 * Opens the gallery in its own activity and passes the deeplink as a parcelable extra. When the
 * launching activity shows a matching tagged view, the launch runs a shared-element transition
 * from that view. The root controller is built from the deeplink's first and third components.
 * onCreate postpones the enter transition, and the platform holds it until
 * startPostponedEnterTransition is called. The backstack and entry readiness checks always return
 * false, and deeplink parsing always yields null.
 */
package co.quateto.gallery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import co.quateto.core.util.GalleryDeeplink
import app.gallery2.GalleryScreen
import app.navigation.BaseScreenActivity
import app.navigation.Deeplink
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.Controller

class GalleryActivity : BaseScreenActivity() {
    companion object {
        fun start(context: Activity, deeplink: GalleryDeeplink) {
            val intent = Intent(context, GalleryActivity::class.java)
            intent.putExtra("ARG_DEEPLINK", deeplink)
            // The shared view is found by tag "ATTACH_" plus deeplink.third, searched only under
            // gallery_root. For third = 3, the tag is "ATTACH_3". If either lookup finds nothing,
            // option stays null.
            val sharedView = context.findViewById<View>(R.id.gallery_root)
                ?.findViewWithTag<View?>("ATTACH_${deeplink.third}")

            val option = sharedView?.let {
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                    context,
                    it,
                    it.transitionName
                )
            }
            // With a null option, toBundle is skipped and null is passed, so the activity starts
            // with no transition.
            context.startActivity(intent, option?.toBundle())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition()
    }

    override fun createRootController(): Controller {
        // The extra is the one written by start under the same key. If it is absent, casting null
        // to the non-null GalleryDeeplink throws.
        val deeplink = intent.getParcelableExtra<Parcelable>("ARG_DEEPLINK") as GalleryDeeplink

        return GalleryScreen(deeplink.first, deeplink.third)
    }

    override val backgroundResource: Int get() {
        return android.R.color.transparent
    }

    override fun isBackstackReady(backstack: List<RouterTransaction>): Boolean {
        return false
    }

    override fun isEntryReady(screen: Controller?): Boolean {
        return false
    }

    override fun hasOpaqueBackground(screen: Controller?): Boolean {
        return false
    }

    override fun parseDeeplink(uri: String?): Deeplink? {
        return null
    }
}
