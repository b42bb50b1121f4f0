/*
 * Base layer whose update and draw hooks do nothing until a subclass overrides them.
 */
package app.game;

import mojo.BaseLoader;

public class GameLayer extends BaseLoader
{
    public GameLayer() {
        super();
    }
    
    public void update() {
    }
    
    public void draw() {
    }
}
