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
    public final void prepare() {
        if (soundId == -1) return;
        // Integer division truncates at each step: volume 50 with scaleB 30 gives 1500 / 100 / 20
        // = 0.
        int level = volume * Platform.scaleB / 100 / 20;
        soundPool.play(soundId, level, level, 0, 0, 1.0f);
    }

    @Override
    public final void release() {
        if (soundId == -1) return;
    }
}
