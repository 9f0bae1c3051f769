package androidx.leanback.widget;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for androidx.leanback.widget.BaseGridView: z0 is its layout manager, D0 the recycler
 * listener that b_2 chains to.
 */
public abstract class d extends RecyclerView {
    /**
     * This is a plain field that is never set on the RecyclerView, unlike AndroidX's layout
     * manager.
     */
    public final h_2 z0 = new h_2();
    public RecyclerView.RecyclerListener D0;

    public d(Context context) {
        super(context);
    }
}
