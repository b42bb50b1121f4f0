package mojo;

import android.view.View;

/**
 * Triggers dismissal of the dialog when the view is clicked.
 */
final class ClickListener implements View.OnClickListener {

    private WebDialog owner;

    /**
     * Creates a listener of click events.
     *
     * @param owner
     *            the dialog whose dismissal is triggered by clicking the view
     */
    ClickListener(WebDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // Every click dismisses the owner, whichever view was clicked.
        WebDialog.dismissDialog(owner);
    }
}
