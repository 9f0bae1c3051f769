/*
 * Holds an id, two text values and an icon, and renders them as a short label in toString.
 */
package androidx.leanback.widget;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.ArrayList;

public class a_2 {

    public long a = -1L;

    public CharSequence c;

    public CharSequence d;

    public Drawable b;

    public a_2() {
        // the list is allocated but never stored
        new ArrayList<>();
        // This replaces the -1 initializer, so every new instance starts with id 0 and c as the
        // empty string.
        a = 0L;
        c = "";
        d = null;
        b = null;
    }

    @Override
    public final String toString() {
        // c and d are joined by one space only when both are non-empty, so "Play" and "Now" give
        // "Play Now" and "" with "Now" gives "Now". The icon placeholder is used only when both
        // texts are empty.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(c)) {
            sb.append(c);
        }
        if (!TextUtils.isEmpty(d)) {
            if (!TextUtils.isEmpty(c)) {
                sb.append(" ");
            }
            sb.append(d);
        }
        if (b != null && sb.length() == 0) {
            sb.append("(action icon)");
        }
        return sb.toString();
    }
}
