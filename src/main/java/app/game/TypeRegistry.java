/*
 * Holds the game's loaded data objects in one static array and builds them from a type-tagged
 * stream. loadAll reads a count and one type id per object, creates them all through the factory
 * instance, then loads each from the same reader in order; because creation finishes first, a load
 * can look up any other index with get. createWrapper maps type ids to classes and reports unknown
 * ids through Platform.fail.
 */
package app.game;

import mojo.BaseLoader;
import mojo.BitmapFont;
import mojo.ByteReader;
import mojo.FontBank;
import mojo.InterpolatedCurve;
import mojo.Platform;
import mojo.TextRenderer;
import mojo.WrapperFactory;

public final class TypeRegistry
        extends WrapperFactory {
    private static BaseLoader[] objects;

    /**
     * Returns the raw entry; getComponent casts the same entry to GameLayer.
     */
    public static BaseLoader get(int index) {
        return objects[index];
    }

    public static void loadAll(ByteReader r) {
        WrapperFactory factory = WrapperFactory.instance;
        int count = r.readShort();
        objects = new BaseLoader[count];
        for (int i = 0; i < count; ++i) {
            BaseLoader instance = factory.createWrapper(r.readShort());
            objects[i] = instance;
        }
        // The second pass reads each object's payload in the order of the type list.
        for (int i = 0; i < count; ++i) {
            objects[i].load(r);
        }
    }

    public static GameLayer getComponent(int index) {
        return (GameLayer) objects[index];
    }

    @Override
    public final BaseLoader createWrapper(int type) {
        switch (type) {
            case 2: {
                return new InterpolatedCurve();
            }
            case 3: {
                return new BitmapFont();
            }
            case 4: {
                return new TextRenderer();
            }
            case 5: {
                return new FontBank();
            }
            case 8: {
                return new Creature();
            }
            case 9: {
                return new GameScreen();
            }
            case 10: {
                return new SoundCue();
            }
            case 11: {
                return new TextTable();
            }
            case 13: {
                return new Bubble();
            }
            case 15: {
                return new FrameSequence();
            }
            case 16: {
                return new AnimationTrack();
            }
            case 17: {
                return new InfoScene();
            }
            case 18: {
                return new PageScene();
            }
        }
        // An unknown id is reported here; if fail returns, null is stored for that entry.
        Platform.fail("unknown type " + type);
        return null;
    }
}
