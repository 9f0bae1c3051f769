/*
 * Long-press handler for the script list. It builds and shows an options dialog for the pressed
 * script with its name and command. The edit, remove and boot-exec buttons are wired to
 * ScriptActionListener with action codes 0, 1 and 2.
 */
package app.shell.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.shell.script.ShellCommand;

import com.dorsatec.iexpectation.R;
import com.dorsatec.iexpectation.main.MainActivity;

public final class ScriptItemLongClickListener implements AdapterView.OnItemLongClickListener {

    public final MainActivity.AdbShellScriptsFragment fragment;

    public ScriptItemLongClickListener(@NonNull MainActivity.AdbShellScriptsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onItemLongClick(@NonNull AdapterView<?> parent,
          @NonNull View v, int position, long id) {
        ShellCommand s = fragment.scriptAdapter.getItem(position);

        // Create a dialogue instance from builder
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment, R.style.Theme_AppCompat_Dialog);

        // Construct view from xml
        View view = fragment.getLayoutInflater().inflate(
              R.layout.list_item_shell_options, null);

        TextView adbShellName = view.findViewById(R.id.lv_item_name);
        TextView adbShellCommand = view.findViewById(R.id.lv_item_command);

        // Initialise view elements
        adbShellName.setText(String.format("Name: %s", s.label));
        adbShellCommand.setText(String.format("Command: %s", s.data));
        Button btnRemove = view.findViewById(R.id.lv_item_remove);
        Button btnExec = view.findViewById(R.id.lv_item_boot_exec);
        Button btnEdit = view.findViewById(R.id.lv_item_edit);

        // The label follows the current flag, so a script already run at boot offers removal and
        // any other script offers addition.
        btnExec.setText(s.execOnBoot
              // Remove button label
              ? fragment.getString(R.string.remove_from_exec_list)
              // Label button for addition
              : fragment.getString(R.string.add_to_exec_list));

        dialogBuilder.setView(view);
        // The dialog is created before the buttons are wired because each ScriptActionListener
        // needs it in order to dismiss it after acting.
        AlertDialog dialog = dialogBuilder.create();

        btnEdit.setOnClickListener(new ScriptActionListener(fragment, s, dialog, 0));

        btnRemove.setOnClickListener(new ScriptActionListener(fragment, s, dialog, 1));

        btnExec.setOnClickListener(new ScriptActionListener(fragment, s, dialog, 2));
        dialog.show();
        // Returning true marks the long press as consumed, so the item click listener does not
        // also run the script.
        return true;
    }
}
