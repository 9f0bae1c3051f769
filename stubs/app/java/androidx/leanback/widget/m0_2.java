package androidx.leanback.widget;

import androidx.recyclerview.widget.RecyclerView;

/** Stand-in for androidx.leanback.widget.ViewHolderTask: a(holder) runs the task on a holder. */
public interface m0_2 {
    void a(RecyclerView.ViewHolder holder);
}
