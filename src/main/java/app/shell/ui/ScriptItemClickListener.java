/*
 * Tap handler for the script list: it looks up the tapped script in the fragment's adapter and
 * runs its command by constructing a LauncherActions with the fragment and the script's command
 * text. The new object is not kept.
 */
package app.shell.ui;

import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

import app.shell.script.ShellCommand;

import com.dorsatec.iexpectation.main.LauncherActions;
import com.dorsatec.iexpectation.main.MainActivity;

public final class ScriptItemClickListener implements AdapterView.OnItemClickListener {

    public final MainActivity.AdbShellScriptsFragment fragment;

    public ScriptItemClickListener(@NonNull MainActivity.AdbShellScriptsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(@NonNull AdapterView<?> parent,
          @NonNull View v, int position, long id) {
        // Execute command from selection
        ShellCommand s = fragment.scriptAdapter.getItem(position);
        new LauncherActions(fragment, s.data);
    }
}
