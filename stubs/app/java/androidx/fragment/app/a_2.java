package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment.app.BackStackRecord (a FragmentTransaction): e(...) records a
 * replace of the screen in a container, d(...) commits it.
 */
public final class a_2 {
    final y_2 manager;
    int containerId;
    androidx.leanback.app.a_2 fragment;
    String tag;
    boolean toBackStack;

    public a_2(y_2 manager) {
        this.manager = manager;
    }

    public void addToBackStack() {
        toBackStack = true;
    }

    /** op 2 is a replace, the only op the app uses. */
    public void e(int containerId, androidx.leanback.app.a_2 fragment, String tag, int op) {
        this.containerId = containerId;
        this.fragment = fragment;
        this.tag = tag;
    }

    public void d(boolean allowStateLoss) {
        // Commits at once, unlike AndroidX, which runs a commit later on the main thread.
        manager.commit(this);
    }
}
