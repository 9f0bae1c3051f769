/*
 * Back-key handler for a dialog with three PIN fields. On key release, Back erases a character
 * from whichever focused field still holds text. When no focused field qualifies, it calls
 * finish() on the object returned by fragment.O().
 */
package app.shell.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.chaos.view.PinView;
import com.dorsatec.iexpectation.main.MainActivity;

public final class PinActivityKeyListener implements DialogInterface.OnKeyListener {

    public final MainActivity.PasswordFragment fragment;
    public final PinView pinFirst;
    public final PinView pinSecond;
    public final PinView pinThird;

    public PinActivityKeyListener(MainActivity.
          PasswordFragment fragment, PinView pinFirst, PinView pinSecond, PinView pinThird) {
        this.fragment = fragment;
        this.pinFirst = pinFirst;
        this.pinSecond = pinSecond;
        this.pinThird = pinThird;
    }


    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only Back is handled; any other key returns false so the dialog processes it normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The press itself (ACTION_DOWN) falls through to return false; only the release does
            // work, so each Back press acts once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Fields are tested in order first, second, third. A synthetic DEL press sent to
                // the focused non-empty field deletes a character, so Back behaves as backspace.
                if (pinFirst.isFocused() && !TextUtils.isEmpty(pinFirst.getText()))
                    pinFirst.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                else if (pinSecond.isFocused() && !TextUtils.isEmpty(pinSecond.getText()))
                    pinSecond.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                else if (pinThird.isFocused() && !TextUtils.isEmpty(pinThird.getText()))
                    pinThird.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                else {
                    // Reached when the focused field is empty or none of the three fields has
                    // focus.
                    fragment.O().finish();
                }
                // Returning true consumes the release, so the dialog's own Back handling does not
                // also run.
                return true;
            }
        }
        return false;
    }
}
