/*
 * The start: a stand-in for the Fire TV itself. Boots the device stand-in (Device) under Robolectric,
 * starts MainActivity (or the activity class named as the first argument), then reads remote keys
 * from standard input, one a line: up, down, left, right, center, back, home, menu [N], long,
 * type TEXT, broadcast ACTION, log TAG MESSAGE, shot FILE.png, quit. After each line it prints the
 * texts on screen (focused row marked "> "), new toasts, the lines the device's shell received, and
 * the activities and services started.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public final class Tv {
    public static void main(String[] args) {
        // The session runs in Robolectric's own class loader: the argument goes through a property.
        if (args.length > 0) System.setProperty("tv.start", args[0]);
        Result r = new JUnitCore().run(Session.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Session {
        final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        int toasts, shell;

        @Test
        public void run() throws Exception {
            Device.boot();
            launch(new Intent(Device.app(), Class.forName(System.getProperty("tv.start", "com.dorsatec.iexpectation.main.MainActivity"))).setAction(Intent.ACTION_MAIN));
            show();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
                String cmd = line.contains(" ") ? line.substring(0, line.indexOf(' ')) : line;
                if (cmd.equals("quit")) break;
                if (stack.isEmpty() && !cmd.equals("log") && !cmd.equals("broadcast") && !cmd.isEmpty()) {
                    System.out.println("(the app is closed)");
                    continue;
                }
                Activity a = stack.isEmpty() ? null : stack.peek().get();
                switch (cmd) {
                    case "up": Device.key(a, KeyEvent.KEYCODE_DPAD_UP); break;
                    case "down": Device.key(a, KeyEvent.KEYCODE_DPAD_DOWN); break;
                    case "left": Device.key(a, KeyEvent.KEYCODE_DPAD_LEFT); break;
                    case "right": Device.key(a, KeyEvent.KEYCODE_DPAD_RIGHT); break;
                    case "center": Device.key(a, KeyEvent.KEYCODE_DPAD_CENTER); break;
                    case "back": Device.key(a, KeyEvent.KEYCODE_BACK); break;
                    case "home":
                        Device.log("OZ-DCS:KeyPressReceiver", "Received keyCode: KEYCODE_HOME");
                        Thread.sleep(1500);
                        break;
                    case "menu": menu(a, arg); break;
                    case "long": longPress(a); break;
                    case "type": type(a, arg); break;
                    case "broadcast": broadcast(arg); break;
                    case "log":
                        int sp = arg.indexOf(' ');
                        Device.log(arg.substring(0, Math.max(sp, 0)), arg.substring(sp + 1));
                        Thread.sleep(1500);
                        break;
                    case "shot": shot(a, arg); break;
                    case "": break;
                    default: System.out.println("(unknown key: " + cmd + ")");
                }
                show();
            }
        }

        void launch(Intent intent) throws Exception {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Unlike Android, the activity below is only paused and stopped here; the stack keeps
            // it and restarts it in show() once the top one finishes.
            if (!stack.isEmpty()) stack.peek().pause().stop();
            stack.push(Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true));
        }

        void show() throws Exception {
            Device.pump();
            for (int i = 0; i < 5; i++) {
                List<String> started = Device.startedActivities();
                for (Intent intent : Device.lastStarted) {
                    boolean own = intent.getComponent() != null
                        && intent.getComponent().getPackageName().equals(Device.app().getPackageName());
                    System.out.println("started activity: " + (intent.getComponent() != null
                        ? intent.getComponent().flattenToShortString() : intent.toUri(0)));
                    // Only the app's own activities are run; activities of other packages are
                    // printed but never started, unlike on a device.
                    if (own) launch(intent);
                }
                if (started.isEmpty()) break;
                Device.pump();
            }
            for (String s : Device.serviceLog) System.out.println("started service: " + s);
            Device.serviceLog.clear();
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
            }
            List<String> shown = Device.toasts();
            for (; toasts < shown.size(); toasts++) System.out.println("toast: " + shown.get(toasts));
            synchronized (Adbd.input) {
                for (; shell < Adbd.input.size(); shell++) {
                    for (String l : Adbd.input.get(shell).split("\n")) if (!l.isEmpty()) System.out.println("shell: " + l);
                }
            }
            System.out.println(stack.isEmpty() ? "(the app is closed)"
                : "== " + stack.peek().get().getClass().getSimpleName() + " ==\n" + Device.screen(stack.peek().get()));
            System.out.flush();
        }

        void menu(Activity a, String arg) {
            a.openOptionsMenu();
            Device.pump();
            Menu m = shadowOf(a).getOptionsMenu();
            if (m == null) { System.out.println("(no menu)"); return; }
            if (arg.isEmpty()) {
                for (int i = 0; i < m.size(); i++) System.out.println("menu " + (i + 1) + ": " + m.getItem(i).getTitle());
            } else {
                // Unlike a device, this calls onOptionsItemSelected directly, so the item's own
                // click listener and the window's menu dispatch are skipped.
                a.onOptionsItemSelected(m.getItem(Integer.parseInt(arg) - 1));
            }
        }

        void longPress(Activity a) {
            Device.key(a, KeyEvent.KEYCODE_DPAD_CENTER, true);
        }

        void type(Activity a, String text) {
            View focus = Device.focusIn(a).findFocus();
            if (focus instanceof TextView && ((TextView) focus).getEditableText() != null) {
                ((TextView) focus).getEditableText().append(text);
            } else {
                System.out.println("(no text field has focus)");
            }
        }

        void broadcast(String action) {
            Intent i = new Intent(action);
            // Every PACKAGE_ broadcast carries the same fixed package, com.example.player,
            // whatever package the action concerns.
            if (action.startsWith("android.intent.action.PACKAGE_")) i.setData(Uri.parse("package:com.example.player"));
            Device.app().sendBroadcast(i);
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }

        void shot(Activity a, String file) throws Exception {
            View v = a.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);
            Dialog d = Device.dialog();
            if (d != null) {
                View dv = d.getWindow().getDecorView();
                // The dialog is drawn centred over the activity, whatever the gravity or position
                // of its own window.
                c.translate((v.getWidth() - dv.getWidth()) / 2f, (v.getHeight() - dv.getHeight()) / 2f);
                dv.draw(c);
            }
            try (FileOutputStream o = new FileOutputStream(file)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("(screenshot: " + file + ")");
        }
    }
}
