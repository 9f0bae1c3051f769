package androidx.leanback.widget;

import android.os.Parcelable;
import android.util.SparseArray;

import androidx.collection.LruCache;

/**
 * Stand-in for androidx.leanback.widget.ViewsStateBundle: a is the save policy (0 no child,
 * 1 on-screen children, 2 a limited number, 3 all), c the saved child states by position.
 */
public final class n0 {
    public int a;
    public LruCache<String, SparseArray<Parcelable>> c;
}
