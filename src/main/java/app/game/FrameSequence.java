/*
 * Animates a set of layer sprites from a tick counter. load reads the frame count, the period and
 * the registry ids of its layers and tracks, update turns the counter into a frame and passes it
 * to every track, and draw renders every layer with this sprite's local matrix. The ids resolve
 * because TypeRegistry creates every object before loading any.
 */
package app.game;

import mojo.ByteReader;

public final class FrameSequence extends Sprite {
    private AnimationTrack[] tracks;
    private int limit;
    private Sprite[] layers;
    private int period;
    private int elapsed;
    private int frame;

    @Override
    public final void load(ByteReader r) {
        int count = r.readShort();
        period = r.readInt();
        this.limit = Integer.MAX_VALUE;
        if (count > 0) {
            // With period 10 and 3 frames the limit is 29, so update settles on 29 % 10 = 9; a
            // count of 0 keeps the maximum and the sequence keeps looping.
            limit = period * count - 1;
        }
        count = r.readShort();
        layers = new Sprite[count];
        for (int i = 0; i < count; ++i) {
            layers[i] = (Sprite) TypeRegistry.get(r.readShort());
        }
        count = r.readShort();
        tracks = new AnimationTrack[count];
        for (int i = 0; i < count; ++i) {
            tracks[i] = (AnimationTrack) TypeRegistry.get(r.readShort());
        }
    }

    @Override
    public final void update() {
        ++elapsed;
        // stops on the last frame once the limit is reached
        int clamped = Math.min(elapsed, this.limit);
        this.frame = clamped % period;
        for (int i = 0; i < tracks.length; ++i) {
            tracks[i].advance(frame);
        }
    }

    @Override
    public final void draw() {
        for (int i = 0; i < layers.length; ++i) {
            layers[i].render(localMatrix);
        }
    }

    public final void reset() {
        elapsed = 0;
    }
}
