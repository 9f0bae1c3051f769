package com.dorsatec.iexpectation.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorsatec.iexpectation.adblnk.ShellService;

import host.Device;

import java.util.function.BooleanSupplier;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/** Test helper: moves the focus of the shown screen to a row by its title and presses it. */
final class Remote {
    private Remote() { }

    /** Boots the device and opens the main menu, its window focused as on a TV. */
    static MainActivity start() {
        // Boots first, then focuses the window so key events move the row focus.
        Device.boot();
        return focus(Device.startMain());
    }

    /** Gives the activity's window the focus, as the TV does for the activity on top. */
    static <T extends Activity> T focus(T a) {
        // Only when the window lacks focus, so a focused window gets no second focus change.
        if (!a.hasWindowFocus()) {
            ((ShadowViewRootImpl) Shadow.extract(a.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        }
        return a;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether the focused row (not a list around it; a list's selected item) shows {@code title}. */
    static boolean focused(Activity a, String title) {
        Dialog d = Device.dialog();
        // A dialog on top holds the focus, not the activity.
        View f = (d != null ? d.getWindow() : a.getWindow()).getDecorView().findFocus();
        // When a list has the focus, its selected item is the row.
        if (f instanceof AdapterView) f = ((AdapterView<?>) f).getSelectedView();
        // A ScrollView contains every row, so finding the title inside it would match any row.
        return f != null && !(f instanceof ScrollView) && find(f, title) != null;
    }

    /**
     * Waits for the ADB session of an action to end, its threads too, and the shell service to stop
     * (which it may have done for an earlier session), then runs what the threads left to the UI.
     */
    static void awaitShellStop() throws InterruptedException {
        // The service may already have stopped for an earlier session, so both conditions are
        // polled together.
        until(() -> shadowOf((Service) Device.services.get(ShellService.class.getName()).get()).isStoppedBySelf()
            && !Device.shellRunning());
        // Runs what the threads posted to the UI.
        Device.pump();
    }

    /** Lets the device run until done holds: ADB sessions run on their own threads. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 15 s. Each loop pumps the device so UI work posted by the
        // threads runs.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Device.pump();
        }
    }

    /** Focuses the row titled {@code title} (down, then up) and presses center. */
    static void press(Activity a, String title) {
        // Up to 40 steps down, then 40 up, so rows above the start are reached after passing the
        // bottom.
        for (int n = 0; n < 80; n++) {
            if (focused(a, title)) {
                Device.key(a, KeyEvent.KEYCODE_DPAD_CENTER);
                return;
            }
            Device.key(a, n < 40 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        }
        fail("no row " + title + " in\n" + Device.screen(a));
    }

    /** Types into the focused text field of the top dialog, or else of the activity. */
    static void type(Activity a, String text) {
        // Appends, so text adds to what the field holds: "1" then "999" gives "1999".
        field(a).getEditableText().append(text);
        Device.pump();
    }

    /** The focused text field of the top dialog, or else of the activity. */
    static TextView field(Activity a) {
        Dialog d = Device.dialog();
        // The cast fails unless the focused view is a TextView.
        return (TextView) (d != null ? d.getWindow().getDecorView() : a.getWindow().getDecorView()).findFocus();
    }

    /** Clicks the view showing {@code label} in the top dialog, or else in the activity. */
    static void click(Activity a, String label) {
        Dialog d = Device.dialog();
        View v = find((d != null ? d.getWindow() : a.getWindow()).getDecorView(), label);
        if (v == null) fail("no " + label + " in\n" + Device.screen(a));
        // Pumps after the click so what the click posted has run before the next check.
        v.performClick();
        Device.pump();
    }

    private static View find(View v, String label) {
        // Matches the whole text exactly, compared as a CharSequence.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            // Depth first, so the first match in child order wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(int id) {
        return Device.app().getString(id);
    }
}
