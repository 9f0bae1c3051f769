/*
 * Checks a PIN as the user types into a PinView. When the field holds four characters it either
 * dismisses the dialog on a match, or shows a toast and clears the field.
 */
package com.dorsatec.iexpectation.main;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.chaos.view.PinView;
import com.dorsatec.iexpectation.utils.BaseClass;

import java.util.Objects;

public final class PinTextWatcher implements TextWatcher {
    public final PinView pinView;
    public final MainActivity.MainMenuFragment host;
    public final AlertDialog dialog;

    public PinTextWatcher(MainActivity.MainMenuFragment host, PinView pinView, AlertDialog dialog) {
        this.host = host;
        this.pinView = pinView;
        this.dialog = dialog;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int before, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clearing the field calls this method again with length 0, which does nothing. Lengths
        // other than 4 are ignored.
        if (s.length() == 4) {
            if (BaseClass.LauncherController.getInstance().checkViewPin(s.toString())) {
                dialog.dismiss();
            } else {
                Toast.makeText(host.P(), "Try Again...", Toast.LENGTH_SHORT).show();
                Editable text = pinView.getText();
                Objects.requireNonNull(text);
                text.clear();
            }
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
