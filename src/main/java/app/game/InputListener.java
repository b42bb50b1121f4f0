package app.game;

/**
 * Base with empty input callbacks. Screens override only the events they handle.
 */
public class InputListener extends GameLayer
{
    public void onKeyDown(final int n) {
    }
    
    public void onPointerDown(final int n, final int n2) {
    }
    
    public void onKeyUp(final int n) {
    }
    
    public void onPointerUp(final int n, final int n2) {
    }
    
    public void onPointerMove(final int n, final int n2) {
    }
    
    public void onHide() {
    }
    
    public void onAction(final int n, final int n2) {
    }
    
    public void onEnter() {
    }
}
