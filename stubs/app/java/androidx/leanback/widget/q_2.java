package androidx.leanback.widget;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** Stand-in for androidx.leanback.widget.GuidedActionsStylist: c(...) makes the group that holds the action rows. */
public class q_2 {
    public ViewGroup c(LayoutInflater inflater, ViewGroup container) {
        // A bare LinearLayout; AndroidX inflates a layout holding a VerticalGridView.
        LinearLayout rows = new LinearLayout(inflater.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        return rows;
    }
}
