/*
 * Drives a share: share opens a web dialog styled by closeButton, has LoginFlow log in first if no
 * session exists, then shows the feed prompt with the pending attachment. LoginFlow calls back
 * into onLoggedIn, onPublished, onError or onFailure, which set status and dismiss the page.
 * status is 1 initially and after success, 0 while a share runs, and 2 after an error or failure.
 */
package mojo.facebook;

import mojo.Platform;
import mojo.TextStyle;
import mojo.WebDialog;

public final class FacebookDialog {

    private WebDialog page;
    private LoginFlow flow;
    private TextStyle closeButton;
    private int status;
    private int state;
    private String pendingAttachment;

    public FacebookDialog() {
        status = 1;
        flow = new LoginFlow(this);
        flow.setApiKey("YOUR_FACEBOOK_API_KEY");
        flow.setAppSecret("YOUR_FACEBOOK_APP_SECRET");

        closeButton = new TextStyle();
        closeButton.setUnderlined(true);
        closeButton.setStrokeWidth(0);
        closeButton.setColor(0xFFFFFFFF);
        closeButton.setFontName("ui/close.png");
    }

    public final void share(String attachment) {
        status = 0;
        state = 2;
        pendingAttachment = attachment;

        page = Platform.showWebDialog(closeButton);

        if (!flow.isLoggedIn()) {
            flow.startLogin(page);
        } else {
            flow.startFeedPrompt(page, attachment);
        }
    }

    final void onError() {
        status = 2;
        page.dismiss();
    }

    final void onLoggedIn() {
        // state 2, set by share, means a completed login continues into the feed prompt instead of
        // closing the page.
        if (state == 1) {
            status = 1;
            page.dismiss();
        } else if (state == 2) {
            flow.startFeedPrompt(page, pendingAttachment);
        }
    }

    final void onPublished() {
        if (state == 2) {
            status = 1;
            page.dismiss();
        }
    }

    final void onFailure() {
        status = 2;
        page.dismiss();
    }

}
