/*
 * One-shot callback that waits for one adapter position. It then unregisters itself from the
 * owner's callback list and passes the view holder to b.a.
 */
package androidx.leanback.widget;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class c_2 extends a0_2 {
    public final d c;
    public final int a;
    public final m0_2 b;

    public c_2(VerticalGridView owner, int position, m0_2 callback) {
        c = owner;
        a = position;
        b = callback;
    }

    @Override
    public final void b(RecyclerView.ViewHolder view_holder, int adapter_position) {
        // Holders at other positions are ignored. The callback is removed before delivery so it
        // cannot fire twice from that list.
        if (adapter_position == a) {
            ArrayList<a0_2> callbacks = c.z0.A;
            if (callbacks != null) {
                callbacks.remove(this);
            }
            b.a(view_holder);
        }
    }
}
