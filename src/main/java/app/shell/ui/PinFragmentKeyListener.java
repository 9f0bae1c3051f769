package app.shell.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.chaos.view.PinView;
import com.dorsatec.iexpectation.main.MainActivity;

/**
 * Back key in the single pin dialog erases the last digit, and finishes the activity once the
 * field is empty.
 */
public final class PinFragmentKeyListener implements DialogInterface.OnKeyListener {

    public final MainActivity.MainMenuFragment fragment;
    public final PinView pinInput;

    public PinFragmentKeyListener(final MainActivity.
          MainMenuFragment fragment, final PinView pinInput) {
        this.fragment = fragment;
        this.pinInput = pinInput;
    }


    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only ACTION_UP is handled so one press removes exactly one digit.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (!TextUtils.isEmpty(pinInput.getText())) {
                    pinInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                } else {
                    fragment.O().finish();
                }
                return true;
            }
        }
        // Other keys and events are left to the dialog.
        return false;
    }
}
