/*
 * Click handler for buttons in the script-options and PIN dialogs; the action code selects the
 * work. Code 0 opens a script for editing, 1 deletes it from the shell_data table and the list,
 * and 2 flips its run-at-boot flag and saves it. Any other value removes the view PIN. The types
 * of target and data depend on the code, so callers must pair them correctly.
 */
package app.shell.ui;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.shell.script.ShellCommand;

import com.chaos.view.PinView;
import com.dorsatec.iexpectation.R;
import com.dorsatec.iexpectation.main.MainActivity;
import com.dorsatec.iexpectation.utils.BaseClass;

import java.util.Objects;

public final class ScriptActionListener implements View.OnClickListener {

    /**
     * Codes 0 to 2 expect an AdbShellScriptsFragment as target and a ShellCommand as data; other
     * codes expect a PasswordFragment and a PinView. A mismatch throws ClassCastException in
     * onClick.
     */
    public final int action;
    public final Object target;
    public final Object data;
    public final AlertDialog dialog;

    public ScriptActionListener(@NonNull Object target,
          @NonNull Object data,
          @NonNull AlertDialog dialog, int action) {
        this.action = action;
        this.target = target;
        this.data = data;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                ((MainActivity.AdbShellScriptsFragment) target)
                      .editScript((ShellCommand) data);
                dialog.dismiss();
                break;
            case 1:
                SQLiteDatabase db = ((MainActivity.AdbShellScriptsFragment) target).dbHelper
                      .getWritableDatabase();
                // Deletes the row whose id matches the script; the id is passed as a bound
                // argument string, so id 7 becomes "7".
                db.delete("shell_data", "id=?",
                      new String[]{String.valueOf(((ShellCommand) data).id)});
                // The adapter is then updated in memory rather than reloaded from the database.
                db.close();
                ((MainActivity.AdbShellScriptsFragment) target).scriptAdapter
                      .remove((ShellCommand) data);

                // Notify data set of deleted item
                ((MainActivity.AdbShellScriptsFragment) target).scriptAdapter
                      .notifyDataSetChanged();
                dialog.dismiss();
                break;
            case 2:
                // Update state value of selected item
                MainActivity.AdbShellScriptsFragment adbFragment = (MainActivity.
                      AdbShellScriptsFragment) target;
                ShellCommand cmd = (ShellCommand) data;
                boolean newExecState = !cmd.execOnBoot;

                // Tell the user about the new auto-exec state
                Toast.makeText(adbFragment.getApplicationContext(),
                      adbFragment.getString(cmd.execOnBoot
                            ? R.string.removed_from_auto_execute
                            : R.string.added_to_auto_exec_list),
                      Toast.LENGTH_SHORT).show();

                // The flag is assigned before updateItem, so the database receives the toggled
                // value rather than the old one.
                cmd.execOnBoot = newExecState;
                adbFragment.dbHelper.updateItem(cmd.id, cmd.label, cmd.data, cmd.execOnBoot);
                adbFragment.scriptAdapter.notifyDataSetChanged();
                dialog.dismiss();
                break;
            default:
                MainActivity.PasswordFragment passwordFragment = (MainActivity.PasswordFragment) target;
                PinView currentPin = (PinView) data;

                // Only a matching current PIN removes it. On a wrong PIN nothing happens: no toast
                // is shown and the dialog stays open.
                if (BaseClass.LauncherController.getInstance().checkViewPin(Objects.requireNonNull(
                      currentPin.getText()).toString())) {
                    BaseClass.LauncherController.getInstance().removeViewPin();
                    Toast.makeText(passwordFragment.P(),
                          passwordFragment.t(R.string.str_pin_removed),
                          Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    passwordFragment.refreshState();
                }
                break;
        }
    }

}
