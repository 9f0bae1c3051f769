package shell;

import app.dialog.MessageDialog;
import com.dorsatec.iexpectation.R;
import com.dorsatec.iexpectation.main.LauncherActions;

/**
 * Run on the UI thread: shows a line of shell output in a dialog. The caller passes mode 1, the
 * only kind there is.
 */
public final class ShellOutputTask implements Runnable {

    public final int mode;
    public final LauncherActions actions;
    public final String output;

    public ShellOutputTask(int mode, LauncherActions actions, String output) {
        this.mode = mode;
        this.actions = actions;
        this.output = output;
    }

    @Override
    public final void run() {
        // Builds and shows the dialog on actions.activity, so actions must hold a live activity
        // when this runs.
        new MessageDialog(actions.activity, actions.getStringRes(R.string.app_name), output, true, false, null, null).run();
    }
}
