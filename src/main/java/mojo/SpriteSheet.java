package mojo;

/**
 * A collection of sprites, the images of which are packaged together.
 */
public final class SpriteSheet extends BaseLoader {

    private static SpriteSheet[] instances;

    /**
     * Returns the sprite sheet with the matching name, if any.
     *
     * @param name
     *            the name of the desired sprite sheet
     * @return the matching sprite sheet, or null if there is none
     */
    public static SpriteSheet findByName(String name) {
        // Requires loadAll to have run first. A null name throws here rather than returning null.
        for (int ii = 0; ii < instances.length; ii++) {
            SpriteSheet instance = instances[ii];
            if (name.equals(instance.name)) {
                return instance;
            }
        }
        return null;
    }

    /**
     * Loads all the sprite sheet definitions from the specified reader.
     */
    public static void loadAll(ByteReader reader) {
        // The stream holds a count, then one short per sheet that is read and discarded, then the
        // sheet bodies in the same order.
        instances = new SpriteSheet[reader.readShort()];
        for (int ii = 0; ii < instances.length; ii++) {
            reader.readShort();
        }
        for (int ii = 0; ii < instances.length; ii++) {
            SpriteSheet instance = new SpriteSheet();
            instance.load(reader);
            instances[ii] = instance;
        }
    }

    /**
     * Opens all the image files of all the sheets that are not loaded yet.
     */
    public static void loadImages() {
        for (int ii = 0; ii < instances.length; ii++) {
            SpriteSheet instance = instances[ii];
            for (int jj = 0; jj < instance.images.length; jj++) {
                // The loaded flags let repeated calls open only images not yet loaded. A file name
                // joins the sheet name and image index, e.g. sheet "ui", image 2 gives "ui2.png".
                if (!instance.loaded[jj]) {
                    instance.images[jj] = Platform.loadBitmapTexture(instance.name + jj + ".png");
                    instance.loaded[jj] = true;
                }
            }
        }
    }

    /** The name of the sprite sheet. */
    private String name;

    /** The bounds of each frame within its image, four values per frame. */
    private short[] uvs;

    /** The indices of each frame's image. */
    private short[] frameIndices;

    /** The images in each sprite sheet. */
    private Image[] images;

    /** Flags denoting whether each image has been loaded. */
    private boolean[] loaded;

    /** Cached array of sprite frames. */
    private Image[] frameCache;

    /**
     * Returns a reference to the sprite with the given key.
     */
    public final Image getFrame(int index) {
        // Several frames can share one image. The slot stays null until loadImages fills it.
        int imageIndex = frameIndices[index];
        return images[imageIndex];
    }

    @Override
    public final void load(ByteReader reader) {
        this.name = reader.readString();

        reader.readStrings();
        int imageCount = 0;
        int frameCount = reader.readShort();
        frameIndices = new short[frameCount * 1];
        uvs = new short[frameCount * 4];
        for (int ii = 0; ii < frameCount; ii++) {
            reader.readString();
            int imageIndex = reader.readShort();
            int uvOffset = ii * 4;
            // Four bound values per frame are stored from ii * 4, so frame 3 uses uvs[12..15].
            reader.readShorts(uvs, uvOffset, 4);
            frameIndices[ii] = (short) imageIndex;
            // The image slot count is one more than the highest index seen. For example, indices
            // 0, 2, 1 give three slots, and a sheet with no frames still gets one slot.
            imageCount = Math.max(imageCount, imageIndex);
        }
        this.images = new Image[imageCount + 1];
        this.loaded = new boolean[images.length];
    }

    /**
     * Returns a reference to the sprite with the given key, offset by the sprite's bounds, and cached.
     */
    public final Image getCachedFrame(int index) {
        // The cache is sized on first use. Once an entry is set it is never rebuilt, so it keeps
        // the region made from whatever image was present at that moment.
        if (frameCache == null) {
            frameCache = new Image[frameIndices.length];
        }
        Image frame = frameCache[index];
        if (frame == null) {
            frame = getFrame(index);
            int boundsIndex = index * 4;
            frame = QuadRenderer.offsetRegion(frame, uvs[boundsIndex], uvs[boundsIndex + 1], uvs[boundsIndex + 2],
                    uvs[boundsIndex + 3]);
            frameCache[index] = frame;
        }
        return frame;
    }

    /**
     * Returns the live array, not a copy.
     */
    public final short[] getUvs() {
        return uvs;
    }
}
