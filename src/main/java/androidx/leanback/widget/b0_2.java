/*
 * Holds a list, a float array of four elements and a second list with initial capacity four, all
 * created at construction.
 */
package androidx.leanback.widget;

import android.util.Property;

import java.util.ArrayList;
import java.util.Collections;

public abstract class b0_2<PropertyT extends Property> {

    public final ArrayList a = new ArrayList<>();

    public float[] b;

    public final ArrayList c;

    public b0_2() {
        Collections.unmodifiableList(a);
        b = new float[4];
        c = new ArrayList<>(4);
    }
}
