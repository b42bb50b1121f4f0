/*
 * Wraps one sound asset. load reads a mode and a resource key and opens the sound. play starts it,
 * but skips any call that comes less than 4 frames after the last accepted one, counted with
 * GameMain.frameCount.
 */
package app.game;

import mojo.ByteReader;
import mojo.LoopingSound;
import mojo.Platform;
import mojo.util.Resources;

/**
 * Holds an asset opened by key. Mode 0 loops; any other mode plays once.
 */
public final class SoundCue extends GameLayer {
  private int mode;
  private int soundKey;
  private LoopingSound sound;
  /**
   * Frame of the last accepted play. It starts at 0, so play is accepted only once frameCount
   * reaches 4.
   */
  private int lastPlayed;
  
  /**
   * Opens the asset once; later calls reuse it.
   */
  private void ensureSound() {
    if (sound == null) {
      String source = Resources.getString(soundKey);
      if (mode == 0) {
        sound = Platform.openSound(0, source);
        sound.setLooping(true);
      } else {
        sound = Platform.openSound(1, source);
        sound.setLooping(false);
      }
    }
  }

  @Override
  public final void load(ByteReader data) {
    mode = data.readByte();
    soundKey = data.readShort();
    ensureSound();
  }

  public final void play() {
    ensureSound();
    
    // play runs at most once every 4 frames.
    if (GameMain.frameCount - lastPlayed >= 4) {
      lastPlayed = GameMain.frameCount;
      sound.play();
    }
  }
}
