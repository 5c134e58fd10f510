package adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * defines a basic Factory for a [RecyclerView.ViewHolder] given the parent [ViewGroup]
 */
public interface ViewHolderFactory<VH : RecyclerView.ViewHolder> {
    /**
     * Creates the ViewHolder instance for the provided [parent]
     *
     * @return the ViewHolder instance
     */
    public fun invoke(parent: ViewGroup): VH
}
