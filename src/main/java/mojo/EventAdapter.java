package mojo;

public class EventAdapter {
    public void handleAction(WebDialog dialog) {
        dialog.dismiss();
    }

    public void handleNamedAction(WebDialog dialog, String name) {
        dialog.setTitle(name);
    }

    public boolean accepts(String value) {
        // Every value is accepted. Subclasses may narrow this.
        return true;
    }
}
