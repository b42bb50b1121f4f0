package mojo;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Dismisses the owning dialog when the back key is pressed.
 */
final class BackKeyListener implements DialogInterface.OnKeyListener {

    private WebDialog owner;

    /**
     * Creates a listener for back key presses.
     *
     * @param owner
     *            the dialog whose dismissal is triggered by the back key
     */
    BackKeyListener(WebDialog owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Only the back key is consumed. Returning false for any other key lets the dialog handle
        // that key as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WebDialog.dismissDialog(owner);
            return true;
        } else {
            return false;
        }
    }
}
