package kotlinx.android.synthetic.main.screen_tag_members

import android.view.View
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.navigation.NavScreen
import co.quateto.gap.R
import com.google.android.material.appbar.MaterialToolbar

// The view accessors that the Kotlin Android Extensions plugin generated for layout
// screen_tag_members (the plugin is gone since Kotlin 1.8): each looks its id up in the bound
// layout.

val NavScreen.BinderScope.toolbar: MaterialToolbar get() = rootView.findViewById(R.id.toolbar)
val NavScreen.BinderScope.recycler: RecyclerView get() = rootView.findViewById(R.id.recycler)
val NavScreen.BinderScope.progress: ContentLoadingProgressBar get() = rootView.findViewById(R.id.progress)
val NavScreen.BinderScope.empty: View get() = rootView.findViewById(R.id.empty)
