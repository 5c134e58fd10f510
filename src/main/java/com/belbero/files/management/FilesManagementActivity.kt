package com.belbero.files.management

import app.navigation.BaseScreenActivity
import app.navigation.Deeplink
import routing.BackstackEntry
import routing.Router
import app.files.management.FilesScreen

class FilesManagementActivity : BaseScreenActivity() {

    /**
     * Always null, so this activity never parses a deeplink.
     */
    override fun parseDeeplink(uri: String?): Deeplink? = null

    /**
     * Transparent background, with hasOpaqueBackground always false, so content underneath stays
     * visible.
     */
    override fun getBackgroundResource(): Int {
        return android.R.color.transparent
    }

    override fun hasOpaqueBackground(screen: Router?): Boolean {
        return false
    }

    override fun isBackstackReady(backstack: List<BackstackEntry>): Boolean {
        return false
    }

    override fun isEntryReady(screen: Router): Boolean {
        return false
    }

    override fun createRootController(): FilesScreen = FilesScreen()
}
