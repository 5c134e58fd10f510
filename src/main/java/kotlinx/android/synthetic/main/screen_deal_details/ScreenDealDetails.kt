package kotlinx.android.synthetic.main.screen_deal_details

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.navigation.NavScreen
import com.bluelinelabs.conductor.Controller
import deals.R

// The view accessors that the Kotlin Android Extensions plugin generated for layout
// screen_deal_details (the plugin is gone since Kotlin 1.8): each looks its id up in the bound
// layout, or in the screen's view, which is null while the screen has none.

val NavScreen.BinderScope.loadingView: View get() = rootView.findViewById(R.id.loadingView)
val NavScreen.BinderScope.recyclerView: RecyclerView get() = rootView.findViewById(R.id.recyclerView)
val Controller.recyclerView: RecyclerView? get() = view?.findViewById(R.id.recyclerView)
