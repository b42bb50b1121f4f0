/*
 * Adds empty key, pointer, sensor, hide and enter callbacks to a game layer, so subclasses
 * override only the events they handle.
 */
package app.game;

public class InputListener extends GameLayer
{
    public void onKeyDown(final int keyCode) {
    }
    
    public void onPointerDown(final int x, final int y) {
    }
    
    public void onKeyUp(final int keyCode) {
    }
    
    public void onPointerUp(final int x, final int y) {
    }
    
    public void onPointerMove(final int x, final int y) {
    }
    
    public void onHide() {
    }
    
    public void onSensor(final int x, final int y) {
    }
    
    public void onEnter() {
    }
}
