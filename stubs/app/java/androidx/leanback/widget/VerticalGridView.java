/*
 * Only the Context constructor exists, unlike the library class, which also takes attributes.
 */
package androidx.leanback.widget;

import android.content.Context;

/** Stand-in for androidx.leanback.widget.VerticalGridView. */
public class VerticalGridView extends d {
    public VerticalGridView(Context context) {
        super(context);
    }
}
