package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Stand-in for androidx.fragment.app.FragmentManager: the screens of one activity, stacked. Each
 * commit replaces the shown screen (the one below is paused and its view taken out); d_3 holds the
 * transactions that went to the back stack (null until the first), and a pop undoes the last one.
 */
public class y_2 {
    public ArrayList<a_2> d_3;

    private final q_2 activity;
    private final ArrayList<androidx.leanback.app.a_2> added = new ArrayList<>();
    private boolean resumed;

    y_2(q_2 activity) {
        this.activity = activity;
    }

    /** findFragmentByTag: the topmost screen with this tag, or null. */
    public androidx.leanback.app.a_2 D(String tag) {
        for (int n = added.size() - 1; n >= 0; n--) {
            if (tag.equals(added.get(n).tag)) return added.get(n);
        }
        return null;
    }

    /** Runs a pop (the app only pops the top entry). */
    public void w(m_2 op, boolean allowStateLoss) {
        if (d_3 == null || d_3.isEmpty()) return;
        d_3.remove(d_3.size() - 1);
        androidx.leanback.app.a_2 top = added.remove(added.size() - 1);
        // The pop runs at once, unlike AndroidX, which queues it for the main thread.
        if (resumed) top.C();
        top.y();
        ViewGroup container = (ViewGroup) top.view.getParent();
        container.removeView(top.view);
        if (!added.isEmpty()) {
            androidx.leanback.app.a_2 below = added.get(added.size() - 1);
            // The screen below gets its old view back; AndroidX gives it a new one through
            // onCreateView.
            container.addView(below.view);
            if (resumed) below.D();
        }
    }

    /** PopBackStackState: (-1, 0) names the top entry. */
    public class m_2 {
        public m_2(int id, int flags) {
        }
    }

    void commit(a_2 t) {
        ViewGroup container = activity.findViewById(t.containerId);
        if (!added.isEmpty()) {
            androidx.leanback.app.a_2 below = added.get(added.size() - 1);
            if (resumed) below.C();
            container.removeView(below.view);
            if (!t.toBackStack) {
                added.remove(below);
                below.y();
            }
        }
        if (t.toBackStack) {
            if (d_3 == null) d_3 = new ArrayList<>();
            d_3.add(t);
        }
        androidx.leanback.app.a_2 f = t.fragment;
        f.host = activity;
        f.tag = t.tag;
        added.add(f);
        f.w(null);
        View view = f.createView(container);
        container.addView(view);
        if (resumed) f.D();
    }

    void setResumed(boolean resumed) {
        this.resumed = resumed;
        if (added.isEmpty()) return;
        androidx.leanback.app.a_2 top = added.get(added.size() - 1);
        if (resumed) top.D();
        else top.C();
    }

    void destroyAll() {
        for (androidx.leanback.app.a_2 f : new ArrayList<>(added)) f.y();
    }
}
