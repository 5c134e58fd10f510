package kotlinx.android.synthetic.main.screen_chat_inner

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.navigation.NavScreen
import co.quateto.gap.R
import com.google.android.material.appbar.MaterialToolbar

// The view accessors that the Kotlin Android Extensions plugin generated for layout
// screen_chat_inner (the plugin is gone since Kotlin 1.8): each looks its id up in the bound
// layout.

val NavScreen.BinderScope.toolbar: MaterialToolbar get() = rootView.findViewById(R.id.toolbar)
val NavScreen.BinderScope.loadingView: View get() = rootView.findViewById(R.id.loadingView)
val NavScreen.BinderScope.recyclerView: RecyclerView get() = rootView.findViewById(R.id.recyclerView)
