package mojo;

public class EventAdapter {
    public void onClose(WebDialog dialog) {
        dialog.dismiss();
    }

    public void onTitle(WebDialog dialog, String title) {
        dialog.setTitle(title);
    }

    public boolean accepts(String url) {
        // Every URL is accepted. Subclasses may narrow this.
        return true;
    }
}
