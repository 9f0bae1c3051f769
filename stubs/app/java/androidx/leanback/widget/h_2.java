package androidx.leanback.widget;

import java.util.ArrayList;

/**
 * Stand-in for androidx.leanback.widget.GridLayoutManager: b0 holds the child states, A the
 * child-selected listeners (null until one is added).
 */
public final class h_2 {
    public final n0 b0 = new n0();
    public ArrayList<a0_2> A;
}
