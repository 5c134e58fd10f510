package kotlinx.android.synthetic.main.screen_deal_products

import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.navigation.NavScreen
import deals.R

// The view accessors that the Kotlin Android Extensions plugin generated for layout
// screen_deal_products (the plugin is gone since Kotlin 1.8): each looks its id up in the bound layout.

val NavScreen.BinderScope.toolbar: Toolbar get() = rootView.findViewById(R.id.toolbar)
val NavScreen.BinderScope.recyclerView: RecyclerView get() = rootView.findViewById(R.id.recyclerView)
val NavScreen.BinderScope.emptyView: View get() = rootView.findViewById(R.id.emptyView)
val NavScreen.BinderScope.progressBar: ProgressBar get() = rootView.findViewById(R.id.progressBar)
