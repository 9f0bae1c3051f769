package shell;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.k_2;

import com.dorsatec.iexpectation.R;
import com.dorsatec.iexpectation.adblnk.ShellService;
import com.dorsatec.iexpectation.main.LauncherActions;
import com.dorsatec.iexpectation.main.LauncherActions.LauncherActionType;
import com.dorsatec.iexpectation.main.MainActivity;
import com.dorsatec.iexpectation.utils.BaseClass;
import com.tananaev.adblib.AdbConnection;

import host.Adbd;
import host.Device;

import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** LauncherActions through ShellTask and adblib against the stand-in adbd, and its dispatch. */
@RunWith(RobolectricTestRunner.class)
public class ShellActionsTest {

    @Before
    public void clearShellInput() {
        // Adbd.input is static and gathers every WRTE of every test, so it is emptied here;
        // otherwise the exact-list assertions would also see earlier tests' writes.
        Adbd.input.clear();
    }

    /** No session of a test runs on into the next one: its threads end and what they posted runs. */
    @After
    public void endSessions() throws InterruptedException {
        // Waiting for the shell to stop before pumping lets the session's last posted work, such
        // as dialogs or screen refreshes, run inside this test rather than leak into the next one.
        until(() -> !Device.shellRunning());
        Device.pump();
    }

    /** Lets the device run until the session has ended and the shell service stopped. */
    static void awaitSessionEnd() throws InterruptedException {
        // The service stopping itself is not enough on its own: the shell must also have ended on
        // the daemon's side, as Device.shellRunning reports.
        until(() -> shadowOf(service()).isStoppedBySelf() && !Device.shellRunning());
        Device.pump();
    }

    /** Lets the device run until done holds: the session runs on its own threads. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 15 seconds and pumps the device each round, so work posted
        // by the session threads runs on the test thread. The condition is checked before any
        // pump, so a condition that is already true returns at once.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Device.pump();
        }
    }

    static ShellService service() {
        return (ShellService) Device.services.get(ShellService.class.getName()).get();
    }

    /** The dialog shown last with this text, or null. */
    static Dialog shown(String text) {
        Dialog found = null;
        // Every shown dialog is scanned and a later match overwrites an earlier one, so when
        // several match, the one shown most recently is returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (has(d.getWindow().getDecorView(), text)) found = d;
        return found;
    }

    static boolean has(View v, String text) {
        // Only a visible TextView whose whole text equals the string matches; hidden views and
        // partial matches do not count.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) v).getText())) return true;
        // Depth-first through ViewGroup children; a view that is not a group ends the loop at
        // once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static MainActivity.MainMenuFragment menu(MainActivity main) {
        // The stub fragment manager returns the topmost screen committed under this tag, so a
        // screen pushed over the menu with the same tag would be returned instead.
        return (MainActivity.MainMenuFragment) main.i.a.e.D("leanBackGuidedStepSupportFragment");
    }

    @Test
    public void enableLauncherRunsItsCommandInTheShellAndRefreshesTheScreen() throws Exception {
        Device.boot();
        MainActivity main = Device.startMain();
        MainActivity.MainMenuFragment menu = menu(main);
        k_2 group = null;
        // If no action matches, group stays null and the following calls throw.
        for (k_2 a : menu.a0) if (a.a == 51L) group = a;
        menu.e(group);
        for (k_2 sub : group.n) if (sub.a == 101L) menu.j0(sub);
        // Cleared after the click, so the final assertion proves the panel was written again by
        // the session's end and was not left over from startup.
        menu.descriptionView.setText("");

        awaitSessionEnd();
        assertNotNull(shown(main.getString(R.string.connecting)));
        assertNotNull(shown(main.getString(R.string.sh_disable_custom_launcher)));
        // The command and the trailing exit arrive in a single write, so the list holds exactly
        // one entry.
        assertEquals(Arrays.asList("pm enable com.amazon.tv.launcher\nexit\n"), Adbd.input);
        // the screen was told: its panel shows the current launcher again
        assertEquals(BaseClass.LauncherController.getInstance().getLabel(), menu.descriptionView.getText().toString());
        assertTrue(service().devices.isEmpty());
        assertNull(Device.dialog());
    }

    @Test
    public void anActionJoiningAnOpenSessionIsToldWhenItCloses() throws Exception {
        Device.boot();
        MainActivity main = Device.startMain();
        MainActivity.MainMenuFragment menu = menu(main);
        new LauncherActions(main, "sleep 1");
        // Waiting for the first write means the first session's shell is open before the second
        // action is created, so the second action meets a session that is still running.
        until(() -> Adbd.input.size() == 1);
        // Cleared only now, so any text that appears later can come only from the refresh after
        // the shared session closes.
        menu.descriptionView.setText("");
        new LauncherActions(menu, LauncherActionType.NULL);

        until(() -> menu.descriptionView.getText().length() > 0);
        assertEquals(BaseClass.LauncherController.getInstance().getLabel(), menu.descriptionView.getText().toString());
    }

    @Test
    public void shellOutputWithExceptionIsShown() throws Exception {
        Device.boot();
        MainActivity main = Device.startMain();
        // The script prints an ordinary line and an exception line; the dialog is expected to show
        // the exception line, and no dialog is expected to show the ordinary line.
        String script = "printf 'done\\njava.lang.SecurityException: denied\\n'";
        new LauncherActions(main, script);

        awaitSessionEnd();
        assertEquals(Arrays.asList(script + "\nexit\n"), Adbd.input);
        assertTrue(shown("java.lang.SecurityException: denied").isShowing());
        assertNull(shown("done"));
    }

    @Test
    public void withNoDaemonTheConnectionFailedDialogOpensDeveloperSettings() throws Exception {
        Device.boot();
        MainActivity main = Device.startMain();
        // With the daemon stopped, the connection to port 5555 fails. The finally restarts it,
        // because the server is static and later tests need it.
        Adbd.stop();
        try {
            new LauncherActions(main, "true");
            until(() -> shown(main.getString(R.string.connection_failed)) != null);
        } finally {
            Adbd.start();
        }
        AlertDialog d = (AlertDialog) shown(main.getString(R.string.connection_failed));
        assertNotNull(shown(main.getString(R.string.sh_connection_failed)));
        // Robolectric records the activity the button starts instead of launching it, so the next
        // started activity can be checked.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.pump();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void aShellAlreadyOpenGivesTheShellBusyDialog() throws Exception {
        Device.boot();
        MainActivity main = Device.startMain();
        // A second client takes the only shell first; Adbd refuses any further OPEN with CLSE
        // while a shell runs.
        AdbConnection other = AdbConnection.create(new Socket("127.0.0.1", 5555), ShellManager.getInstance());
        try {
            other.connect();
            other.open("shell:");
            new LauncherActions(main, "true");
            until(() -> shown(main.getString(R.string.shell_busy)) != null);
        } finally {
            // Closing the other connection ends its shell and frees the daemon for later tests.
            other.close();
        }
        // The OPEN is refused before anything is written, so no command reaches sh.
        assertTrue(Adbd.input.isEmpty());
    }

    @Test
    public void withoutReadLogsDisablingTheStockLauncherWritesTheGrantFirst() throws Exception {
        Device.boot(false);
        MainActivity main = Device.startMain();
        LauncherActions actions = new LauncherActions(menu(main), LauncherActionType.DISABLE_LAUNCHER);
        // Only the bind runs here, so the session exists before any command is written. Kept alive,
        // its cleanup stops before the relaunch, which would end this process with System.exit.
        for (int i = 0; actions.session == null && i < 100; i++) shadowOf(getMainLooper()).runOneTask();
        actions.session.keepAlive = true;

        // The wait counts the three separate writes instead of waiting for the session to end,
        // which keepAlive holds off.
        until(() -> Adbd.input.size() == 3);
        BaseClass.LauncherController c = BaseClass.LauncherController.getInstance();
        // Each grant goes in its own write with no exit; only the last command closes the shell.
        assertEquals(Arrays.asList(c.readLogsPermission + "\n", c.grantWidgetCommand + "\n", c.disableCommand + "\nexit\n"), Adbd.input);
        assertTrue(actions.relaunchOnFail);
        assertNotNull(shown(main.getString(R.string.sh_enable_custom_launcher_w_restart)));
    }
}
