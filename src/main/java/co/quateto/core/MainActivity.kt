/*
 * Hosts the app's screens in a router-based activity that starts on a SplashScreen root and treats
 * a BaseMainFragment as the main screen once it is on the backstack. A share intent that launches
 * the activity goes to the splash screen. One that arrives later is routed through the navigator
 * registry. Connection state from the injected SocketClient shows or hides a connection view.
 * Tapping that view opens an explanatory dialog.
 */
package co.quateto.core

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.net.toUri
import androidx.core.view.isGone
import androidx.lifecycle.lifecycleScope

import app.blocking.SplashScreen
import app.coroutines.collectIn
import app.main2.BaseMainFragment
import app.navigation.BaseScreenActivity
import app.navigation.Deeplink
import app.parcel.IntentParcel
import app.parcel.parse
import app.res.AppHelper
import app.res.Backgrounds
import app.route.SocketClient

import co.quateto.core.misc.SharingHandler

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import org.koin.android.ext.android.inject

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction

class MainActivity : BaseScreenActivity() {

  /**
   * Resolved lazily through Koin on first access, which happens in onCreate when its
   * connectedState starts being collected.
   */
  private val viewModel: SocketClient by inject()

  override val backgroundResource = Backgrounds.BACKGROUND

  override fun isBackstackReady(backstack: List<RouterTransaction>): Boolean {
    // A backstack holding only the splash screen is not ready; it becomes ready as soon as any
    // transaction's controller is a BaseMainFragment.
    return backstack.any { it.controller is BaseMainFragment }
  }

  override fun isEntryReady(screen: Controller?): Boolean {
    return screen is BaseMainFragment
  }

  override fun hasOpaqueBackground(screen: Controller?): Boolean {
    return screen is SplashScreen
  }

  override fun parseDeeplink(uri: String?): Deeplink? {
    return uri?.toUri()?.parse()
  }

  override fun createRootController(): SplashScreen {
    // A launch intent is passed on only if it is a share intent, so a normal launch gives the
    // splash screen null.
    val intent = intent.let {
      if (SharingHandler.isShareIntent(it)) it else null
    }
    return SplashScreen(intent)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val progressLoading = findViewById<View>(AppHelper.CONNECTION_VIEW)
    progressLoading.setOnClickListener {
      onConnectionRetryClicked(this, it)
    }
    // Collection is tied to lifecycleScope; a true value hides the connection view and a false
    // value shows it.
    viewModel.connectedState.collectIn(lifecycleScope) { value ->
      progressLoading.isGone = value
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // A later non-share intent is ignored here, and so is a share intent when no navigator matches
    // the parcel or no router exists yet.
    if (!SharingHandler.isShareIntent(intent)) {
      return
    }
    val parcel = IntentParcel(intent)
    val navigator = navigatorRegistry.getNavigator(parcel) ?: return
    val router = router ?: return
    navigator.navigateTo(router, parcel)
  }

  private fun onConnectionRetryClicked(activity: MainActivity, view: View) {
    MaterialAlertDialogBuilder(activity).setTitle("Нет соединения")
      .setMessage("Не удается установить соединение с серверами Ромашки. В этом режиме возможности приложения ограничены. Попробуйте проверить свое подключение к сети.")
      .setPositiveButton(android.R.string.ok, this::onRetryDialogClick)
      .show()
  }

  private fun onRetryDialogClick(dialog: DialogInterface, i: Int) {
  }

  companion object {

    /**
     * The flag and the deeplink go under the extra keys IMMEDIATE and DEEPLINK; immediate defaults
     * to false.
     */
    fun createIntent(context: Context, deeplink: Deeplink, immediate: Boolean = false): Intent {
      return Intent(context, MainActivity::class.java)
        .putExtra("IMMEDIATE", immediate)
        .putExtra("DEEPLINK", deeplink)
    }

  }

}
