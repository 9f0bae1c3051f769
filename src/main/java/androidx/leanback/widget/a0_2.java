/*
 * Base callback with two empty hooks that take a view holder and an adapter position; subclasses
 * override them.
 */
package androidx.leanback.widget;

import androidx.recyclerview.widget.RecyclerView;

public abstract class a0_2 {
    public void a(d baseGridView, RecyclerView.ViewHolder view_holder, int adapter_position){}
    public void b(RecyclerView.ViewHolder view_holder, int adapter_position) {}
}
