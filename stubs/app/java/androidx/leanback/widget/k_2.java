package androidx.leanback.widget;

import java.util.List;

/**
 * Stand-in for androidx.leanback.widget.GuidedAction (a_2 in src/main is its Action part:
 * a id, b icon, c title, d description).
 */
public class k_2 extends a_2 {
    /** Flags: 1 checked, 8 info only, 16 enabled, 32 focusable, 64 autorestore. */
    public int e;
    /** Edit title and edit description. */
    public CharSequence f, g;
    /** h: 2 makes the description editable; i, j edit input types; k, l input types (title, description). */
    public int h, i, j, k, l;
    /** Check set: 0 none; among actions with the same m > 0 only one is checked. */
    public int m;
    /** Sub-actions, or null. */
    public List<k_2> n;

    public final void f(boolean checked) {
        e = checked ? e | 1 : e & ~1;
    }
}
