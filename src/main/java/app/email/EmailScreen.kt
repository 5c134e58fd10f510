/*
 * Shows one email by id: it loads the message through a ViewModel, then fills the toolbar menu,
 * the sender and recipient header, a list of attachments and an HTML body in a WebView, and
 * finally marks the email read. createBinder starts this once the layout is bound, and a coroutine
 * awaits the email and calls the bind steps in a fixed order. Each step finds its views under
 * rootView. The ViewModel's client LiveData is shared state: observers switch menu items on and
 * off and rewrite the header whenever the matched client changes, while the avatar is fetched
 * separately on an IO dispatcher.
 */
package app.email

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.core.view.forEach
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.files.FileAttachmentView
import com.belbero.model.GlideImage
import com.belbero.model.attachment.Attach
import com.belbero.model.contact.Client
import com.belbero.model.email.Email
import com.belbero.model.email.EmailAttach
import com.belbero.model.email.Mailbox
import com.belbero.networking.LoadResult
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.analytics.EntityKind
import app.callrecord.ClientCallTarget
import app.res.AppHelper
import app.res.ColorIds
import app.res.MenuIds
import app.res.StringIds
import app.di7.ViewIds
import app.navigation.NavScreen
import app.navigation.popScreen
import app.parcel.ContactMessage
import app.parcel.EmailParcel
import app.parcel.GlideHolder
import app.parcel.RectBounds
import app.ui.dpToPx
import app.ui.formatDateTime
import app.ui.isDarkTheme
import app.ui4.forceDarkMode
import app.ui4.setToolbarMenu
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModel
import org.koin.core.parameter.parametersOf
import upload.UploadAttachTask
import java.util.concurrent.TimeUnit

/**
 * The id is stored in the arguments bundle under "EMAIL_ID" so the Bundle constructor can rebuild
 * the same screen.
 */
class EmailScreen(private val emailId: Long) :
    NavScreen(Bundle().apply { putLong("EMAIL_ID", emailId) }) {

    // When the key is missing the id becomes -1L, which is still passed unchanged to the
    // ViewModel.
    constructor(bundle: Bundle) : this(bundle.getLong("EMAIL_ID", -1L))

    private val viewModel: EmailViewModel by lazy {
        // Kept in this screen's ViewModelStore; Koin builds it with the id as its parameter.
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            // The cast matches because this factory is only used by the
            // get(EmailViewModel::class.java) call below.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                getKoin().get<EmailViewModel> { parametersOf(emailId) } as T
        }).get(EmailViewModel::class.java)
    }

    // requireNotNull throws if the view does not exist yet or is already gone, so every bind
    // helper depends on the view being alive.
    override val rootView: View get() = requireNotNull(view)

    // The analytics event is sent when the layout binds, whether or not the email load later
    // succeeds.
    override fun createBinder(): ScreenBinder = bindLayout(AppHelper.emailLayout) { _ ->
        lifecycleScope.launch {
            // Suspends until the email result arrives; any non-Success result leaves the screen
            // unfilled and the email unread.
            val result = viewModel.getEmailFlow().await()
            if (result is LoadResult.Success) {
                bindToolbar(result.payload)
                bindHeader(result.payload)
                addAttachmentViews(context, result.payload.emailAttachments)
                bindBody(result.payload)
                // The read call runs only after all bind steps return, so an exception in any of
                // them means the email is not marked read.
                viewModel.readEmail()
            }
        }
        AnalyticsTracker.track(AnalyticsEvent.MAIL_OPENED)
    }

    private fun bindToolbar(email: Email) {
        // The other party of the conversation: the sender for inbox mail, otherwise the recipient.
        // For example, sent mail addressed to b@y makes Reply and Message target b@y.
        val emailAddress = with(email) { if (mailbox == Mailbox.INBOX) from else to }
        rootView.findViewById<MaterialToolbar>(ViewIds.toolbar).apply {
            title = null
            setToolbarMenu(MenuIds.email) {
                when (it.itemId) {
                    ViewIds.menuReply -> navigateTo(EmailParcel(emailAddress))
                    // Call and Client do nothing while the client LiveData holds no value.
                    ViewIds.menuCall -> viewModel.client.value?.let { client -> navigateTo(ClientCallTarget(client.id)) }
                    ViewIds.menuMessage -> navigateTo(
                        ContactMessage(EntityKind.MAIL, email = emailAddress),
                    )

                    ViewIds.menuClient -> viewModel.client.value?.let { client -> navigateTo(RectBounds(client.id)) }
                }
            }
            // Every menu item icon is tinted with the accent color.
            menu.forEach {
                MenuItemCompat.setIconTintList(
                    it,
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            requireActivity(),
                            ColorIds.colorAccent
                        )
                    )
                )
            }
            setNavigationOnClickListener {
                popScreen(router)
            }
        }
        // Observed with this screen as lifecycle owner, so the menu follows each later client
        // value.
        viewModel.client.observe(this) {
            updateMenuVisibility(it)
        }
    }

    // Call and Client are shown only when a client is known, and Message only when none is.
    // Null-safe lookups skip a missing toolbar or item.
    private fun updateMenuVisibility(client: Client?) {
        rootView.findViewById<MaterialToolbar>(ViewIds.toolbar)?.apply {
            menu?.findItem(ViewIds.menuCall)?.isVisible = client != null
            menu?.findItem(ViewIds.menuMessage)?.isVisible = client == null
            menu?.findItem(ViewIds.menuClient)?.isVisible = client != null
        }
    }

    private fun bindHeader(email: Email) {
        val activity = requireActivity()
        rootView.findViewById<TextView>(ViewIds.sentAt).text = email.deliveredAt.formatDateTime(activity)
        rootView.findViewById<TextView>(ViewIds.title).text = email.title
        // Mailboxes other than INBOX and SENT leave the address views untouched.
        when (email.mailbox) {
            Mailbox.INBOX -> loadFromToView(
                email = email,
                from = email.from,
                to = email.to,
                fromTitle = rootView.findViewById(ViewIds.fromTitle),
                fromSubtitle = rootView.findViewById(ViewIds.fromSubtitle),
                toTitle = rootView.findViewById(ViewIds.toTitle),
                toSubtitle = rootView.findViewById(ViewIds.toSubtitle),
            )

            // Roles swap for sent mail. The recipient, as the counterpart, goes into the "to"
            // views with client data, and the user's own address goes into the "from" views.
            Mailbox.SENT -> loadFromToView(
                email = email,
                from = email.to,
                to = email.from,
                fromTitle = rootView.findViewById(ViewIds.toTitle),
                fromSubtitle = rootView.findViewById(ViewIds.toSubtitle),
                toTitle = rootView.findViewById(ViewIds.fromTitle),
                toSubtitle = rootView.findViewById(ViewIds.fromSubtitle),
            )

            else -> Unit
        }
    }

    // The from pair shows the counterpart with client data. The to pair shows the other address
    // with an avatar and a hidden subtitle.
    private fun loadFromToView(
        email: Email,
        from: String,
        to: String,
        fromTitle: TextView,
        fromSubtitle: TextView,
        toTitle: TextView,
        toSubtitle: TextView,
    ) {
        // A new observer is added on each call, and LiveData delivers its latest value to it at
        // once.
        viewModel.client.observe(this) {
            bindClientHeader(fromTitle, from, fromSubtitle, it)
        }

        toTitle.text = to
        toSubtitle.visibility = View.GONE
        lifecycleScope.launch {
            val result = viewModel.loadUserAvatar(email)
            if (result is LoadResult.Success) {
                // The avatar is drawn only when the result succeeds and carries a non-null image.
                result.payload?.let { loadAvatar(toTitle, it) }
            }
        }
    }

    private fun bindClientHeader(
        clientTitle: TextView,
        clientEmail: String,
        clientSubtitle: TextView,
        client: Client?
    ) {
        // Known client: the name is the title and the address is the subtitle. Unknown client: the
        // address is the title and the "unknown client" string is the subtitle.
        clientTitle.text = client?.fullName ?: clientEmail
        clientSubtitle.text =
            if (client == null) {
                requireActivity().getString(StringIds.unknownClient)
            } else {
                clientEmail
            }
    }

    private fun bindBody(email: Email) {
        // HTML content is preferred, and plain content is the fallback; either one is loaded as
        // text/html.
        val html = email.htmlContent ?: email.content
        // No page will finish loading in this case, so the progress overlay must be hidden here or
        // it would stay on screen.
        if (html.isBlank()) {
            rootView.findViewById<WebView>(ViewIds.webView)?.visibility = View.GONE
            rootView.findViewById<ScrollView>(ViewIds.scroll)?.visibility = View.VISIBLE
            rootView.findViewById<FrameLayout>(ViewIds.emailProgress)?.visibility = View.GONE
            return
        }
        val webView = rootView.findViewById<WebView>(ViewIds.webView)

        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            // The scroll view appears when the page finishes, and the progress overlay is removed
            // 100 ms later.
            override fun onPageFinished(view: WebView, url: String) {
                rootView.findViewById<ScrollView>(ViewIds.scroll)?.visibility = View.VISIBLE
                rootView.findViewById<FrameLayout>(ViewIds.emailProgress)?.postDelayed({
                    rootView.findViewById<FrameLayout>(ViewIds.emailProgress)?.visibility = View.GONE
                }, 100)
            }
        }
        // In dark theme the web content is forced into dark rendering.
        if (requireActivity().isDarkTheme()) {
            webView.forceDarkMode()
        }
        // JavaScript and DOM storage are off, images load automatically, and mixed content uses
        // compatibility mode.
        webView.settings.javaScriptEnabled = false
        webView.settings.domStorageEnabled = false
        webView.settings.setAppCacheEnabled(true)
        webView.settings.loadsImagesAutomatically = true
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // The page is loaded from the string with no base URL and no history URL.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    private fun addAttachmentViews(context: Context, attachments: List<EmailAttach>) {
        val resources = context.resources
        val attachmentsHolder =
            rootView.findViewById<LinearLayout>(ViewIds.attachmentsHolder)

        // Each attachment becomes an Attach with key "email_<id>" and a url taken from
        // viewModel.getEmailSubject for that id.
        attachments.forEachIndexed { index, it ->
            val attach = Attach(
                id = it.id,
                key = "email_${it.id}",
                name = it.name,
                url = viewModel.getEmailSubject(it.id),
            )
            attachmentsHolder.addView(FileAttachmentView(context, UploadAttachTask(attach)).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    // For three attachments, index 0 gets the 12dp top margin, index 2 the 12dp
                    // bottom margin and index 1 neither. A single attachment gets both.
                    topMargin = if (index == 0) 12.dpToPx(resources) else 0
                    bottomMargin = if (index == attachments.size - 1) 12.dpToPx(resources) else 0
                    marginStart = 16.dpToPx(resources)
                    marginEnd = 16.dpToPx(resources)
                }
            })
        }
        // The holder is hidden when there are no attachments.
        attachmentsHolder.isVisible = attachments.isNotEmpty()
    }

    // The drawable is built and loaded off the main thread, and the TextView is updated after
    // withContext returns.
    private fun loadAvatar(textView: TextView?, it: GlideImage) {
        lifecycleScope.launch {
            val resource = withContext(Dispatchers.IO) {
                val icon = it.placeholder(
                    requireActivity(),
                    24.dpToPx(),
                    24.dpToPx(),
                )
                // submit returns a future, and the blocking get on the IO dispatcher waits for the
                // result.
                val future = GlideHolder.avatarDrawableGlide
                    .load(it.url)
                    .placeholder(icon)
                    .submit()
                // Falls back to the letter placeholder when loading fails or times out
                try {
                    // Waits at most 5000 ms.
                    future.get(5000, TimeUnit.MILLISECONDS)
                } catch (_: Throwable) {
                    icon
                }
            }
            // setCompoundDrawablesRelative uses the drawable's bounds as set, so they are fixed to
            // a 24dp square first.
            textView?.let { tv ->
                resource.bounds =
                    Rect(
                        0,
                        0,
                        24.dpToPx(),
                        24.dpToPx(),
                    )
                // The avatar goes in the start position, and the other three drawables are
                // cleared.
                TextViewCompat.setCompoundDrawablesRelative(tv, resource, null, null, null)
            }
        }
    }
}
