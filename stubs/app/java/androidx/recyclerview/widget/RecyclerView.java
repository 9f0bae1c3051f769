package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for androidx.recyclerview.widget.RecyclerView: only the view holder (a0_2) and the
 * recycler listener (t) that the leanback pieces in src/main use.
 */
public class RecyclerView extends FrameLayout {
    public RecyclerView(Context context) {
        super(context);
    }

    /** ViewHolder: a is the item view, d() its adapter position (-1 when it has none). */
    public static class a0_2 {
        public final View a;
        private final int position;

        public a0_2(View itemView, int position) {
            a = itemView;
            this.position = position;
        }

        public final int d() {
            return position;
        }
    }

    /** RecyclerListener: a(holder) is called when a holder's view is recycled. */
    public interface t {
        void a(a0_2 holder);
    }
}
