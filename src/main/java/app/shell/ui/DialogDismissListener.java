/*
 * Click handler that closes the AlertDialog passed to its constructor each time the view it is
 * attached to is clicked.
 */
package app.shell.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

public final class DialogDismissListener implements View.OnClickListener {

    public final AlertDialog dialog;


    public DialogDismissListener(@NonNull AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
