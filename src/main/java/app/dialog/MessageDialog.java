package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * A dialog run on the UI thread: each run shows it, or dismisses it when it is showing. Either a
 * progress dialog (show) or a message whose button starts an intent.
 */
public final class MessageDialog implements Runnable {

    /** The progress dialogs showing; used on the UI thread only. */
    private static final ArrayList<MessageDialog> showing = new ArrayList<>();

    public final Activity activity;
    public final String title, message, buttonText;
    public final boolean cancelable, progress;
    public final Intent buttonIntent;
    private Dialog dialog;

    public MessageDialog(Activity activity, String title, String message, boolean cancelable, boolean progress, String buttonText, Intent buttonIntent) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.cancelable = cancelable;
        this.progress = progress;
        this.buttonText = buttonText;
        this.buttonIntent = buttonIntent;
    }

    /** A progress dialog, shown at once (call on the UI thread). */
    public static MessageDialog show(Activity activity, String title, String message) {
        MessageDialog d = new MessageDialog(activity, title, message, false, true, null, null);
        d.run();
        return d;
    }

    /**
     * Dismisses every progress dialog showing, on the UI thread after what is already posted there.
     * Messages (failures, shell output) stay for the user to read.
     */
    public static void dismissAll() {
        // Iterates a copy because the dismiss listener also removes entries from showing.
        Runnable dismiss = () -> {
            for (MessageDialog d : new ArrayList<>(showing)) d.dialog.dismiss();
            showing.clear();
        };
        // On the UI thread this runs at once. From elsewhere it is posted behind what is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) dismiss.run();
        else new Handler(Looper.getMainLooper()).post(dismiss);
    }

    @Override
    public final void run() {
        // A run while the dialog is showing dismisses it instead of showing it twice.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return;
        }
        // The dialog is built once. Later runs show the same instance again.
        if (dialog == null) {
            if (progress) {
                ProgressDialog p = new ProgressDialog(activity);
                p.setIndeterminate(true);
                dialog = p;
            } else {
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                // Without button text the message has no positive button.
                if (buttonText != null)
                    b.setPositiveButton(buttonText, (d, which) -> activity.startActivity(buttonIntent));
                dialog = b.create();
            }
            dialog.setTitle(title);
            // ProgressDialog extends AlertDialog, so both kinds get the message.
            if (dialog instanceof AlertDialog) ((AlertDialog) dialog).setMessage(message);
            dialog.setCancelable(cancelable);
            // Closing by any path drops the dialog from showing, so dismissAll only touches
            // dialogs still up.
            dialog.setOnDismissListener(d -> showing.remove(this));
        }
        dialog.show();
        // Only progress dialogs are tracked, so dismissAll leaves messages alone.
        if (progress) showing.add(this);
    }
}
