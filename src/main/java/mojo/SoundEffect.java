package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

/**
 * Sound loaded into and played through the shared SoundPool.
 */
public final class SoundEffect extends LoopingSound {
    static SoundPool soundPool;
    private int soundId = -1;

    SoundEffect(AssetFileDescriptor descriptor) {
        soundId = soundPool.load(descriptor, 0);
    }

    @Override
    public final void play() {
        if (soundId == -1) return;
        // SoundPool takes 0..1: volume 100 with soundVolume 30 gives 0.3.
        float level = volume * Platform.soundVolume / 100 / 100.0F;
        soundPool.play(soundId, level, level, 0, 0, 1.0f);
    }

    @Override
    public final void release() {
        if (soundId == -1) return;
    }
}
