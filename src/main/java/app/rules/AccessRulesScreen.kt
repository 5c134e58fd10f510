/*
 * Shows the access rules page in a WebView. The binder wires the back button, enables JavaScript
 * and DOM storage, loads permissions.html from a base URL resource and tracks an event. When the
 * page finishes in dark theme, two scripts run: the first defines a helper that appends a style
 * element, and the second calls it with dark colors. After 100 ms the progress bar is hidden and
 * the WebView is shown.
 */
package app.rules

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.navigation.NavScreen
import app.ui.ContextUtils
import app.ui4.evaluateJavascript
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

class AccessRulesScreen: NavScreen() {

    override fun createBinder(): ScreenBinder {
        // scope keeps the binder's receiver so its context can be read below for the base URL.
        return createLayoutBinder(R.layout.screen_access_rules) { _ -> val scope = this
            rootView!!.findViewById<MaterialToolbar>(R.id.toolbar).apply {
                setNavigationOnClickListener { router.popController(this@AccessRulesScreen) }
            }
            val webView = rootView!!.findViewById<WebView>(R.id.webView).apply {
                webChromeClient = WebChromeClient()
                webViewClient = object: WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        lifecycleScope.launch {
                            // In dark theme the page gets dark styles injected before it is shown
                            if (ContextUtils.isDarkTheme(requireActivity())) {
                                // This helper must be defined before the next script, which calls
                                // addStyle. Its rules use !important so they override the page's
                                // own styles.
                                evaluateJavascript(
                                    """
            function addStyle(styleString) {
                const style = document.createElement('style');
                style.textContent = styleString;
                document.head.append(style);
            }
        """
                                )
                                evaluateJavascript(
                                    """
            addStyle(`
                html {
                    background: #222222 !important;
                }
                #content .permissionsTable tr td:first-child {
                    color: #ffffff !important;
                    border-right: 1px solid #383838 !important;
                }
                #content .permissionsTable tr td:last-child {
                    color: #848484 !important;
                }
                #content .permissionsTable tr:not(:last-child) td, #content .permissionsBlock, #content .permissionsBlockTitle {
                    color: #ffffff !important;
                    border-bottom: 1px solid #383838 !important;
                }
            `);
        """
                                )
                            }
                            // The views are looked up again through rootView with safe calls, so
                            // nothing happens if the screen's view is gone when the 100 ms delay
                            // ends.
                            postDelayed({
                                this@AccessRulesScreen.rootView?.findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
                                this@AccessRulesScreen.rootView?.findViewById<WebView>(R.id.webView)?.visibility = View.VISIBLE
                            }, 100)
                        }
                    }
                }

                val settings = settings
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.setAppCacheEnabled(true)
                settings.loadsImagesAutomatically = true
                // Compatibility mode lets the page load some insecure content inside a secure
                // page, following the WebView's own rules for which kinds are allowed.
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }

            val baseUrl = scope.context.getString(R.string.web_base_url)
            // The file name is appended as is, so the base URL string must end with a slash.
            val url = baseUrl + "permissions.html"
            webView.loadUrl(url)

            AnalyticsTracker.track(AnalyticsEvent.ACCESS_RULES_OPENED)
        }
    }

    companion object
}
