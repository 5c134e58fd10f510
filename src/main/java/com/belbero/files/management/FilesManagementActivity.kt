/*
 * Shows a FilesScreen as the root controller of a transparent-background activity, with no
 * deeplink parsing; each opacity and readiness check inherited from BaseScreenActivity answers
 * false, whatever screen or backstack it is given.
 */
package com.belbero.files.management

import app.navigation.BaseScreenActivity
import app.navigation.Deeplink
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import app.files.management.FilesScreen

class FilesManagementActivity : BaseScreenActivity() {

    /**
     * Any URI, including null, yields null, so no deeplink is ever parsed here.
     */
    override fun parseDeeplink(uri: String?): Deeplink? = null

    override val backgroundResource: Int
        get() = android.R.color.transparent

    override fun hasOpaqueBackground(screen: Controller?): Boolean {
        return false
    }

    override fun isBackstackReady(backstack: List<RouterTransaction>): Boolean {
        return false
    }

    override fun isEntryReady(screen: Controller?): Boolean {
        return false
    }

    override fun createRootController(): FilesScreen = FilesScreen()
}
