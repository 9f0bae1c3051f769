/*
 * Recycler listener that, when a view holder is recycled, stores or drops that item's view
 * hierarchy state in an LRU cache keyed by adapter position, depending on a mode value. It then
 * forwards the event to a further listener if the owner has one.
 */
package androidx.leanback.widget;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;

public final class b_2 implements RecyclerView.RecyclerListener {
    public final d a;

    public b_2(d owner) {
        a = owner;
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        h_2 lm = this.a.z0;
        int position = holder.getAdapterPosition();
        // RecyclerView.NO_POSITION (-1) means the holder has no key, so the cache is left alone,
        // but the event is still forwarded.
        if (position != -1) {
            n0 vs = lm.b0;
            View itemView = holder.itemView;
            // In modes 2 and 3, position 7 saves the item view's hierarchy into a new SparseArray
            // under key "7" and replaces any earlier entry. In mode 1, key "7" is removed. Other
            // modes change nothing.
            switch (vs.a) {
                case 2:
                case 3: {
                    if (vs.c != null) {
                        String key = Integer.toString(position);
                        SparseArray<Parcelable> container = new SparseArray<>();
                        itemView.saveHierarchyState(container);
                        vs.c.put(key, container);
                    }
                    break;
                }
                case 1: {
                    LruCache<String, SparseArray<Parcelable>> store = vs.c;
                    if (store != null) {
                        int count;
                        // The size is read while holding the store's lock, and the state is removed
                        // only when that count is non-zero.
                        synchronized (store) {
                            count = store.size();
                        }
                        if (count != 0) {
                            vs.c.remove(Integer.toString(position));
                        }
                    }
                    break;
                }
            }
        }
        // The stored listener must be a b_2, or the cast throws ClassCastException. That b_2 then
        // applies the same logic for its own owner.
        RecyclerView.RecyclerListener listener = this.a.D0;
        if (listener != null) {
            ((b_2) listener).onViewRecycled(holder);
        }
    }
}
