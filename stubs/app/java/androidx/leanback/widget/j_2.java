package androidx.leanback.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for androidx.leanback.widget.GuidanceStylist: a(...) inflates the layout b(). */
public abstract class j_2 {
    public View a(LayoutInflater inflater, ViewGroup container, a_2 guidance) {
        // Guidance is ignored; AndroidX fills the layout's title, description and icon from it.
        return inflater.inflate(b(), container, false);
    }

    public abstract int b();

    /** Guidance: the screens give none of their own, so it carries nothing. */
    public static class a_2 {
    }
}
