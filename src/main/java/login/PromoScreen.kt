/*
 * Shows a swipeable intro of five slides, with a login button that opens the login screen and a
 * register button that opens a web page in a custom tab, tracking an analytics event on each tap.
 * The pager adapter builds each slide view on demand from a PromoSlide's resources and removes it
 * when the pager discards it, while the screen slides in on push and out on pop.
 */
package login

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.navigation.BaseScreen
import app.navigation.NavScreen
import app.navigation.navigate
import app.navigation.SlideTransition
import app.ui4.openInCustomTab
import co.quateto.gap.R
import com.google.android.material.button.MaterialButton

class PromoScreen(): BaseScreen() {

    /**
     * Push and pop both use a slide transition, so the screen animates the same way entering and
     * leaving.
     */
    init {
        overridePushHandler(SlideTransition())
        overridePopHandler(SlideTransition())
    }

    override fun createBinder(): NavScreen.ScreenBinder = bindLayout(R.layout.screen_promo) {
        bind<ViewPager>(R.id.promoPager) {
            view.adapter = object : PagerAdapter() {
                private val inflater = LayoutInflater.from(this@bindLayout.context)
                private val slides = listOf(
                    PromoSlide(
                        R.drawable.ic_logo_48dp,
                        R.string.promo_slide_1_title,
                        R.string.promo_slide_1_description
                    ),
                    PromoSlide(
                        R.drawable.ic_slide_2,
                        R.string.promo_slide_2_title,
                        R.string.promo_slide_2_description
                    ),
                    PromoSlide(
                        R.drawable.ic_slide_3,
                        R.string.promo_slide_3_title,
                        R.string.promo_slide_3_description
                    ),
                    PromoSlide(
                        R.drawable.ic_slide_4,
                        R.string.promo_slide_4_title,
                        R.string.promo_slide_4_description
                    ),
                    PromoSlide(
                        R.drawable.ic_slide_5,
                        R.string.promo_slide_5_title,
                        R.string.promo_slide_5_description
                    )
                )

                // The cast holds because instantiateItem returns the inflated View itself as the
                // page key.
                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    container.removeView(obj as View)
                }

                override fun getCount(): Int = slides.size

                // Inflates with attachToRoot false and then adds the view by hand, because the
                // pager expects instantiateItem to attach the page and return its key, which here
                // is the view.
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val view = inflater.inflate(R.layout.promo_slide, container, false)

                    val slide = slides[position]

                    // The ?. calls let a slide layout that lacks an icon, title or description
                    // view still inflate without throwing.
                    view.findViewById<ImageView>(R.id.icon)?.setImageDrawable(slide.loadIcon(view.context))
                    view.findViewById<TextView>(R.id.title)?.setText(slide.getTitle(view.context))
                    view.findViewById<TextView>(R.id.description)
                        ?.setText(slide.getDescription(view.context))

                    container.addView(view)
                    return view
                }

                // Page key and page view are the same object, so a view belongs to a page only
                // when it equals that key.
                override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj
            }
        }

        bind<MaterialButton>(R.id.login) {
            view.setOnClickListener {
                AnalyticsTracker.track(AnalyticsEvent.AF_AUTH_TRY)
                router.navigate(LoginScreen())
            }
        }

        bind<MaterialButton>(R.id.register) {
            view.setOnClickListener {
                AnalyticsTracker.track(AnalyticsEvent.AF_MP_SITE)
                Uri.parse("https://business.example").openInCustomTab(it.context)
            }
        }
    }

}
