/*
 * Robolectric tests of the ADB scripts screen and of MainActivity.Retainer. The first test drives
 * the screen with remote keys and menu clicks, then checks the list rows, the rows in
 * ShellDatabase, and the text sent to the host.Adbd shell. The second inserts rows directly, sends
 * boot broadcasts, and checks which exec_shell texts Retainer will run. The helpers share state
 * through host.Device: the last dialog, the started activities and the service log.
 */
package com.dorsatec.iexpectation.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsatec.iexpectation.R;
import com.dorsatec.iexpectation.adblnk.ShellService;

import app.shell.script.ShellCommand;

import data.ShellDatabase;

import host.Adbd;
import host.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ADB scripts screen with its listeners, and Retainer's checks on what it runs. */
@RunWith(RobolectricTestRunner.class)
public class AdbScriptsTest {

    /**
     * Renders each stored row as "id label: data", plus " (boot)" when the row runs on boot, so
     * one list comparison covers ids, text and the flag. The try block closes the database on
     * every call.
     */
    private static List<String> stored() {
        List<String> out = new ArrayList<>();
        try (ShellDatabase db = new ShellDatabase(Device.app())) {
            for (ShellCommand c : db.getCommands()) out.add(c.id + " " + c.label + ": " + c.data + (c.execOnBoot ? " (boot)" : ""));
        }
        return out;
    }

    /** Fills the edit dialog (null leaves a field alone) and saves it. */
    private static void edit(MainActivity.AdbShellScriptsFragment s, String name, String command, boolean boot) {
        // Works on the dialog the last menu or row click opened. The boot box is set on every
        // call, so an edit with false clears it.
        Dialog d = Device.dialog();
        if (name != null) ((TextView) d.findViewById(R.id.lv_item_name)).setText(name);
        if (command != null) ((TextView) d.findViewById(R.id.lv_item_command)).setText(command);
        ((CheckBox) d.findViewById(R.id.lv_item_exec_cb)).setChecked(boot);
        Remote.click(s, "Save");
    }

    private static void add(MainActivity.AdbShellScriptsFragment s, String name, String command, boolean boot) {
        shadowOf(s).clickMenuItem(R.id.menu_add);
        edit(s, name, command, boot);
    }

    /** Long-presses the row showing label with the remote. */
    private static void longPress(MainActivity.AdbShellScriptsFragment s, String label) {
        // Moves down at most ten rows until the row showing label has focus, then sends a long
        // center press. The cap stops the loop when no row matches.
        for (int n = 0; n < 10 && !Remote.focused(s, label); n++) Device.key(s, KeyEvent.KEYCODE_DPAD_DOWN);
        Device.key(s, KeyEvent.KEYCODE_DPAD_CENTER, true);
    }

    private static String rows(MainActivity.AdbShellScriptsFragment s) {
        ListView list = s.findViewById(R.id.adb_listView);
        StringBuilder sb = new StringBuilder();
        // Reads labels through the adapter in list order, each followed by ";", so an empty list
        // gives "".
        for (int i = 0; i < list.getCount(); i++) sb.append(((ShellCommand) list.getItemAtPosition(i)).label).append(';');
        return sb.toString();
    }

    @Test
    public void scriptsAreAddedEditedToggledRunRemovedAndCleared() throws Exception {
        MainActivity a = Remote.start();
        // startedActivities is called around each press so that lastStarted.get(0) refers to the
        // scripts screen start, which is then built and set up as an activity.
        Remote.press(a, Remote.text(R.string.action_more_settings_text));
        Device.startedActivities();
        Remote.press(a, Remote.text(R.string.adb_commands));
        Device.startedActivities();
        MainActivity.AdbShellScriptsFragment s = Remote.focus(Robolectric.buildActivity(
            MainActivity.AdbShellScriptsFragment.class, Device.lastStarted.get(0)).setup().get());

        add(s, "Hello", "echo hi", false);
        add(s, "Date", "date", true);
        assertEquals("Hello;Date;", rows(s));

        longPress(s, "Hello");
        Remote.click(s, "Edit");
        Dialog d = Device.dialog();
        assertEquals("Hello", ((TextView) d.findViewById(R.id.lv_item_name)).getText().toString());
        assertEquals("echo hi", ((TextView) d.findViewById(R.id.lv_item_command)).getText().toString());
        // The edit keeps the name, changes the command and clears boot; "add to exec list" then
        // sets boot again. After Date is removed, the one stored row is id 1 with the new command
        // and the boot flag.
        edit(s, null, "echo bye", false);
        longPress(s, "Hello");
        Remote.click(s, Remote.text(R.string.add_to_exec_list));
        assertEquals(Remote.text(R.string.added_to_auto_exec_list), Remote.toast());
        longPress(s, "Date");
        Remote.click(s, Remote.text(R.string.str_remove));
        assertEquals("Hello;", rows(s));
        assertEquals(List.of("1 Hello: echo bye (boot)"), stored());

        Adbd.input.clear();
        Remote.press(s, "Hello");
        // The shell receives the script followed by exit, and awaitShellStop waits for that
        // session to end before the next step.
        Remote.until(() -> Adbd.input.contains("echo bye\nexit\n"));
        Remote.awaitShellStop();

        // After clearing all rows, the new script is stored with id 1, the same id the first
        // script had.
        shadowOf(s).clickMenuItem(R.id.menu_remove);
        assertEquals("", rows(s));
        add(s, "Uptime", "uptime", false);
        assertEquals(List.of("1 Uptime: uptime"), stored());

        shadowOf(s).clickMenuItem(R.id.menu_shortcut);
        assertEquals(Remote.text(R.string.creating_shortcut), Remote.toast());
        // Creating the shortcut shows a toast, and the first pinned shortcut must carry the id
        // LM_WOLF_ADB_LIST.
        assertEquals("LM_WOLF_ADB_LIST", s.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
    }

    /** Starts Retainer with this exec_shell text; true when it began a shell session. */
    private static boolean runs(String script) {
        // The service log is cleared first, so a ShellService entry can only come from this
        // Retainer start. Pump runs the pending work before the log is read.
        Device.serviceLog.clear();
        Robolectric.buildActivity(MainActivity.Retainer.class,
            new Intent(Device.app(), MainActivity.Retainer.class).putExtra("exec_shell", script)).setup();
        Device.pump();
        return Device.serviceLog.contains(ShellService.class.getName());
    }

    @Test
    public void retainerRunsOnlyStoredScriptsOrTheBootJoin() throws Exception {
        Device.boot();
        try (ShellDatabase db = new ShellDatabase(Device.app())) {
            // Rows go straight into shell_data, with exec_on_boot stored as the text "true" or
            // "false". A and C are flagged, so the boot intent's exec_shell is expected to join
            // them in id order as "echo a\necho c\n".
            for (String[] row : new String[][] {{"A", "echo a", "true"}, {"B", "echo b", "false"}, {"C", "echo c", "true"}}) {
                ContentValues v = new ContentValues();
                v.put("label", row[0]);
                v.put("data", row[1]);
                v.put("exec_on_boot", row[2]);
                db.getWritableDatabase().insert("shell_data", null, v);
            }
        }
        Device.startedActivities();
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.pump();
        Device.startedActivities();
        // The boot intent is the last start recorded after the broadcast.
        Intent boot = Device.lastStarted.get(Device.lastStarted.size() - 1);
        assertEquals("echo a\necho c\n", boot.getStringExtra("exec_shell"));

        Adbd.input.clear();
        Robolectric.buildActivity(MainActivity.Retainer.class, boot).setup();
        // The joined text already ends in a newline and another one comes before exit, which is
        // why the input has a blank line.
        Remote.until(() -> Adbd.input.contains("echo a\necho c\n\nexit\n"));
        Remote.awaitShellStop();
        // A single stored script runs even when it is not flagged for boot. A text joining A and
        // B, or a command stored nowhere, starts no shell session.
        assertTrue(runs("echo b\n"));
        Remote.awaitShellStop();
        assertFalse(runs("echo a\necho b\n"));
        assertFalse(runs("reboot"));

        try (ShellDatabase db = new ShellDatabase(Device.app())) {
            db.updateItem(1, "A", "echo a", false);
            db.updateItem(3, "C", "echo c", false);
        }
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.pump();
        // With no row flagged, the boot broadcast starts no activity at all.
        assertTrue(Device.startedActivities().isEmpty());

        // A Retainer started without exec_shell opens the scripts screen instead.
        MainActivity.Retainer r = Robolectric.buildActivity(MainActivity.Retainer.class).setup().get();
        assertEquals(MainActivity.AdbShellScriptsFragment.class.getName(),
            shadowOf(r).getNextStartedActivity().getComponent().getClassName());
    }
}
