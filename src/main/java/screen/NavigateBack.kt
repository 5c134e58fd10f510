package screen

import app.navigation.popScreen
import com.bluelinelabs.conductor.Router

/**
 * Leaves the top screen, as the toolbar's back button does ([popScreen]).
 */
fun Router.navigateBack() = popScreen(this)
