package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for androidx.fragment.app.FragmentActivity (a plain Activity): i.a.e is its fragment
 * manager (FragmentController, its host, the manager). Resume and pause reach the top screen as
 * D() and C(), destroy reaches every screen as y().
 */
public class q_2 extends Activity {
    public final Controller i = new Controller(new y_2(this));

    public static final class Controller {
        public final Host a;

        Controller(y_2 manager) {
            a = new Host(manager);
        }
    }

    public static final class Host {
        public final y_2 e;

        Host(y_2 manager) {
            e = manager;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        i.a.e.setResumed(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        i.a.e.setResumed(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        i.a.e.destroyAll();
    }
}
