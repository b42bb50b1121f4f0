/*
 * Static helpers for building labelled buttons, playing sound cues from the type registry, and
 * hit-testing rectangles.
 */
package app.game;

import mojo.Listener;
import mojo.Matrix;
import mojo.TextWrapper;
import mojo.layout.Label;
import mojo.layout.Panel;
import mojo.util.RandomUtil;

public final class UiHelper {
   public static Matrix backgroundMatrix;

   /**
    * The panel carries the tag and listener, and its only child is a white label.
    */
   public static Panel createButton(final Listener listener, final int tag, final String text, final TextWrapper wrapper, final int n, final int n2) {
      final Panel panel = new Panel();
      panel.setTag(tag);
      panel.attach(listener);
      final Label label = new Label();
      label.setText(text, wrapper);
      label.setColor(-1);
      label.setGravity(0);
      label.setVisible(false);
      panel.addChild(label);
      return panel;
   }

   public static void playClick() {
      ((SoundCue)TypeRegistry.getComponent(135)).play();
   }

   public static void playSound(final int id) {
      ((SoundCue)TypeRegistry.getComponent(id)).play();
   }

   /**
    * Adds a random offset from nextUpTo(count - 1) to first; MenuScreen passes 140 and 3.
    */
   public static void playRandomSound(final int first, final int count) {
      ((SoundCue)TypeRegistry.getComponent(RandomUtil.nextUpTo(count - 1) + first)).play();
   }

   /**
    * A half-open test: the left and top edges count as inside, the right and bottom edges do not.
    * With x 10 and width 5, px 14 hits and 15 misses.
    */
   public static boolean isInside(final int px, final int py, final int x, final int y, final int width, final int height) {
      return px >= x && px < x + width && py >= y && py < y + height;
   }
}
