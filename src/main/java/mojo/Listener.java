package mojo;

/** An event listener. */
public class Listener
{
    /**
     * Ignores every event; subclasses override it to react.
     */
    public void onEvent(int event, Object src, Object payload)
    {
    }
}
