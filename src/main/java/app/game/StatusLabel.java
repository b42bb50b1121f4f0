package app.game;

import mojo.ByteReader;
import mojo.LoopingSound;
import mojo.Platform;
import mojo.util.Resources;

/**
 * Holds an asset opened by key. Mode 0 loops; any other mode plays once.
 */
public final class StatusLabel extends GameLayer {
  private int mode;
  private int textKey;
  private LoopingSound label;
  private int lastUpdate;
  
  /**
   * Opens the asset once; later calls reuse it.
   */
  private void ensureLabel() {
    if (label == null) {
      String source = Resources.getString(textKey);
      if (mode == 0) {
        label = Platform.openSound(0, source);
        label.setLooping(true);
      } else {
        label = Platform.openSound(1, source);
        label.setLooping(false);
      }
    }
  }

  @Override
  public final void load(ByteReader data) {
    mode = data.readByte();
    textKey = data.readShort();
    ensureLabel();
  }

  public final void refresh() {
    ensureLabel();
    
    // play runs at most once every 4 frames.
    if (GameMain.frameCount - lastUpdate >= 4) {
      lastUpdate = GameMain.frameCount;
      label.play();
    }
  }
}
