/*
 * Save-button handler for the script editor dialog. Given a script, it overwrites that object's
 * fields and saves its row through dbHelper.updateItem. Given null, it inserts a new shell_data
 * row and adds a matching ShellCommand to the adapter. Either way the list is then refreshed and
 * the dialog dismissed.
 */
package app.shell.ui;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.shell.script.ShellCommand;

import com.dorsatec.iexpectation.R;
import com.dorsatec.iexpectation.main.MainActivity;

public final class ScriptSaveListener implements View.OnClickListener {

    public final MainActivity.AdbShellScriptsFragment fragment;
    /**
     * Null means a new script is being added; a non-null value is the existing script, whose
     * fields are overwritten in place.
     */
    public final ShellCommand script;
    public final EditText nameInput;
    public final EditText commandInput;
    public final CheckBox bootCheck;
    public final AlertDialog dialog;

    public ScriptSaveListener(@NonNull MainActivity.AdbShellScriptsFragment fragment,
          @Nullable ShellCommand script,
          @NonNull EditText nameInput, @NonNull EditText commandInput, @NonNull
                                              CheckBox bootCheck,
          @NonNull AlertDialog dialog) {
        this.fragment = fragment;
        this.script = script;
        this.nameInput = nameInput;
        this.commandInput = commandInput;
        this.bootCheck = bootCheck;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Check if we're editing or adding another script
        if (script != null) {
            // The toasts compare the checkbox with the old flag before it is overwritten; when the
            // state is unchanged, neither toast shows.
            boolean newExecState = bootCheck.isChecked();

            // If check state has been switch true and old state was false, make the addition
            if (newExecState && !script.execOnBoot) {
                Toast.makeText(fragment.getApplicationContext(),
                      fragment.getString(R.string.added_to_auto_exec_list),
                      Toast.LENGTH_SHORT).show();
            }
            // ..and vice versa for removal
            if (!newExecState && script.execOnBoot) {
                Toast.makeText(fragment.getApplicationContext(),
                      fragment.getString(R.string.removed_from_auto_execute),
                      Toast.LENGTH_SHORT).show();
            }

            String label = nameInput.getText().toString();
            String data = commandInput.getText().toString();

            script.label = label;
            script.data = data;

            script.execOnBoot = newExecState;

            fragment.dbHelper.updateItem(script.id, label, data, script.execOnBoot);
        } else {
            boolean newExecOnBoot = bootCheck.isChecked();
            String newName = nameInput.getText().toString();
            String newCommand = commandInput.getText().toString();
            SQLiteDatabase db = fragment.dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("label", newName);
            values.put("data", newCommand);
            // The flag is stored as the text "true" or "false" rather than as a number.
            values.put("exec_on_boot", String.valueOf(newExecOnBoot));
            // insert returns the new row id, which becomes the in-memory script's id (for example,
            // row 12 gives id 12). Math.toIntExact throws ArithmeticException if the id does not
            // fit in an int.
            long newItemId = db.insert("shell_data", null, values);
            // Object to be added
            ShellCommand s = new ShellCommand(
                  Math.toIntExact(newItemId),
                  newName,
                  newCommand,
                  newExecOnBoot);
            // The database is closed only after insert has returned the id.
            db.close();
            fragment.scriptAdapter.add(s);
        }
        // Notify the data set to trigger the listview to refresh.
        fragment.scriptAdapter.notifyDataSetChanged();
        // Close the dialogue
        dialog.dismiss();
    }
}
