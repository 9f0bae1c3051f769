/*
 * Confirm-button handler for the set-or-change PIN dialog. It compares the new PIN with its
 * confirmation and, when editing, checks the current PIN through LauncherController. It then
 * stores the new PIN, shows a toast, dismisses the dialog and calls fragment.refreshState(). A
 * failed check only shows a toast and leaves the dialog open for another try.
 */
package app.shell.ui;

import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.chaos.view.PinView;
import com.dorsatec.iexpectation.R;
import com.dorsatec.iexpectation.main.MainActivity;
import com.dorsatec.iexpectation.utils.BaseClass;

import java.util.Objects;

public final class PinChangeListener implements View.OnClickListener {

    public final MainActivity.PasswordFragment fragment;

    public final PinView pinInput;
    public final PinView confirmInput;

    /**
     * True when an existing PIN is being changed; then currentPinInput must hold the current PIN,
     * and the success message says changed rather than set.
     */
    public final boolean editing;

    public final PinView currentPinInput;

    public final AlertDialog dialog;

    public PinChangeListener(@NonNull MainActivity.PasswordFragment fragment,
          @NonNull PinView input, @NonNull PinView confirm, boolean editing,
          @NonNull
          PinView currentPin, @NonNull AlertDialog dialog) {
        this.fragment = fragment;
        this.pinInput = input;
        this.confirmInput = confirm;
        this.editing = editing;
        this.currentPinInput = currentPin;
        this.dialog = dialog;
    }


    @Override
    public final void onClick(View v) {
        // Only the new PIN is trimmed before the comparison. For example, "1234 " typed in both
        // fields is compared as "1234" against "1234 " and counts as a mismatch.
        String pinText = Objects.requireNonNull(pinInput.getText()).toString().trim();
        String confirmText = Objects.requireNonNull(confirmInput.getText()).toString();
        if (pinText.equals(confirmText)) {
            if (editing) {
                String currentText = Objects.requireNonNull(currentPinInput.getText()).toString();

                // Only replace the pin when the current one is correct
                if (!BaseClass.LauncherController.getInstance().checkViewPin(currentText)) {
                    Toast.makeText(fragment.P(),
                          fragment.t(R.string.str_incorrect_pin),
                          Toast.LENGTH_SHORT).show();
                    // Returning here skips the save, so a wrong current PIN leaves the stored PIN
                    // untouched and the dialog open.
                    return;
                }
            }
            // Store the new pin
            BaseClass.LauncherController.getInstance().setViewPin(
                  Objects.requireNonNull(pinInput.getText()).toString());
            String toastMsg = editing ? fragment.t(R.string.str_pin_changed) :
                  fragment.t(R.string.str_pin_set);

            // Notify change to user
            Toast.makeText(
                  fragment.P(), toastMsg, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            // refreshState runs after setViewPin, so the fragment sees the newly stored PIN.
            fragment.refreshState();
        } else {
            // Notify user that pins do not match
            Toast.makeText(fragment.P(),
                  fragment.t(R.string.str_pin_no_match),
                  Toast.LENGTH_SHORT).show();
        }
    }
}
