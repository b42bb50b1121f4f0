/*
 * Loads sprites from a binary asset and draws them with OpenGL ES. loadSprites reads each sprite's
 * quads, point rows and animations into a static array and takes image sizes from the shared
 * SpriteSheet named "sprite". Each sprite builds its vertex buffer on its first draw, four
 * vertices per quad, and after that draws only the quad of its current frame index, using its
 * color, the given matrix and that frame's texture. drawAt wraps draw with a translation in 16.16
 * fixed point.
 */
package mojo;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import mojo.util.QuadWriter;

public final class Sprite extends BaseLoader {
    /**
     * One scratch matrix shared by every drawAt call.
     */
    private static final Matrix transform = new Matrix();
    /**
     * Set by loadSprites; get, load and draw read them, so loadSprites must run first.
     */
    private static SpriteSheet sheet;
    private static Sprite[] sprites;
    private int color = -1;
    /**
     * -1 means no frame has been chosen yet; the first draw then picks one.
     */
    private int frameIndex = -1;
    private Image currentImage;
    private GlBuffer mesh;
    /**
     * frameRects holds x,y short pairs grouped into rows; rowOffsets[r] is the first point of row
     * r, and one extra entry marks the end.
     */
    private short[] frameRects;
    private int[] rowOffsets;
    private int maxRowLength;
    /**
     * Six shorts per quad: x, y, image index, pivot x, pivot y, and a sixth that this class does
     * not read.
     */
    private short[] quads;
    private short[] animations;
    private String[] animationNames;

    /**
     * The asset holds a count, then one short per sprite, then each sprite's data in order.
     * sheet must be set before load, because load reads its uvs.
     */
    public static void loadSprites(String path) {
        ByteReader reader = Platform.readAsset(path);
        sheet = SpriteSheet.findByName("sprite");
        int count = reader.readShort();
        sprites = new Sprite[count];
        int i = 0;
        for (i = 0; i < count; ++i) {
            // The per-sprite shorts after the count are skipped, because the sprites are read one
            // after another.
            reader.readShort();
        }
        for (i = 0; i < count; ++i) {
            Sprite sprite = new Sprite();
            sprite.load(reader);
            sprites[i] = sprite;
        }
        reader.release();
    }

    public static Sprite get(int index) {
        return sprites[index];
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void drawAt(int x, int y) {
        // Pixels become 16.16 fixed point: x = 3 becomes 196608.
        transform.setTranslation(x << 16, y << 16);
        this.draw(transform);
    }

    @Override
    public final void load(ByteReader reader) {
        // Layout: a string that is dropped, the point count, the quad count, six shorts per quad,
        // then rows and animations.
        reader.readString();
        int pointCount = reader.readShort();
        int quadCount = reader.readShort();
        this.quads = new short[quadCount * 6];
        reader.readShorts(this.quads, 0, quadCount * 6);
        int rowCount = reader.readShort();
        if (rowCount > 0) {
            this.frameRects = new short[pointCount * 2];
            this.rowOffsets = new int[rowCount + 1];
            int offset = 0;
            int maxLength = 0;
            for (int row = 0; row < rowCount; ++row) {
                int rowLength = reader.readShort();
                // rowLength counts shorts, two per point, so offsets are halved to point indices:
                // rows of 4 and 6 shorts give rowOffsets 0, 2, 5 and a maxRowLength of 3. The row
                // lengths must add up to no more than pointCount * 2.
                reader.readShorts(this.frameRects, offset, rowLength);
                this.rowOffsets[row] = offset / 2;
                offset += rowLength;
                maxLength = Math.max(maxLength, rowLength);
            }
            this.maxRowLength = maxLength / 2;
            this.rowOffsets[rowCount] = offset / 2;
        }
        int animationCount = reader.readShort();
        // Each animation takes three shorts (first, last, repeats), as read back by getFirstFrame,
        // getLastFrame and getRepeatCount.
        this.animations = new short[animationCount * 3];
        this.animationNames = new String[animationCount];
        for (int i = 0; i < animationCount; ++i) {
            this.animationNames[i] = reader.readString();
            reader.readShorts(this.animations, i * 3, 3);
        }
        // Bounds of the quads and of the row points are computed but not kept.
        int quadTotal = this.quads.length / 6;
        short[] uvs = sheet.getUvs();
        int maxY = Integer.MIN_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int minX = Integer.MAX_VALUE;
        for (int quad = 0; quad < quadTotal; ++quad) {
            int base = quad * 6;
            int x = this.quads[base];
            int y = this.quads[base + 1];
            short image = this.quads[base + 2];
            // uvs holds four shorts per image: source x, source y, width and height.
            short width = uvs[image * 4 + 2];
            short height = uvs[image * 4 + 3];
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x + width);
            maxY = Math.max(maxY, height + y);
        }
        if (this.maxRowLength > 0) {
            int pointTotal = this.frameRects.length / 2;
            int point = 0;
            int position = 0;
            int pointMaxY = Integer.MIN_VALUE;
            int pointMinY = Integer.MAX_VALUE;
            int pointMaxX = Integer.MIN_VALUE;
            int pointMinX = Integer.MAX_VALUE;
            while (point < pointTotal) {
                short x = this.frameRects[position++];
                short y = this.frameRects[position++];
                pointMinX = Math.min(pointMinX, x);
                pointMinY = Math.min(pointMinY, y);
                pointMaxX = Math.max(pointMaxX, x);
                pointMaxY = Math.max(pointMaxY, y);
                ++point;
            }
        }
    }

    public final void draw(Matrix matrix) {
        // The mesh is built on the first draw, so that draw needs a current GL context. Each quad
        // takes 16 ints, written with a stride of 4, with positions at offset 0 and texture
        // coordinates at offset 2.
        if (this.mesh == null) {
            GlRenderer renderer = GlRenderer.instance;
            short[] uvs = sheet.getUvs();
            int quadCount = this.quads.length / 6;
            int[] vertices = new int[quadCount * 16];
            this.mesh = renderer.createVertexBuffer(vertices.length * 4, GL11.GL_STATIC_DRAW);
            int offset = 0;
            for (int quad = 0; quad < quadCount; ++quad) {
                int base = quad * 6;
                short x = this.quads[base];
                short y = this.quads[base + 1];
                short image = this.quads[base + 2];
                short pivotX = this.quads[base + 3];
                short pivotY = this.quads[base + 4];
                Image frameImage = sheet.getFrame(image);
                short srcX = uvs[image * 4];
                short srcY = uvs[image * 4 + 1];
                short width = uvs[image * 4 + 2];
                short height = uvs[image * 4 + 3];
                // The minus is done before the shift, so x 10 with pivot 4 gives 6 << 16 = 393216;
                // right and bottom add the image size in the same units.
                int left = x - pivotX << 16;
                int top = y - pivotY << 16;
                int right = left + (width << 16);
                int bottom = top + (height << 16);
                QuadWriter.writeQuad(vertices, offset, 4, left, top, right, bottom);
                QuadWriter.writeImageQuad(vertices, offset + 2, 4, frameImage, srcX, srcY, width, height);
                offset += 16;
            }
            this.mesh.uploadInts(vertices, 0, 0, vertices.length);
            // The initial frame index is set only once. 0 % n is 0, so initial is always
            // animations[0].
            if (this.frameIndex == -1) {
                short first = this.animations[0];
                short last = this.animations[1];
                int initial = first + 0 % (last - first + 1);
                if (initial != this.frameIndex) {
                    this.setFrameIndex(initial);
                }
            }
        }
        GlRenderer renderer = GlRenderer.instance;
        int index = this.frameIndex;
        renderer.setColor(this.color);
        renderer.loadModelMatrix(matrix);
        renderer.setTexture(0, this.currentImage.texture);
        renderer.bindArrayBuffer(this.mesh, 0, VertexLayout.POSITION_TEX_COORD);
        // Each quad is four vertices, so frame n draws vertices 4n to 4n+3 as one triangle strip.
        renderer.drawArrays(GL10.GL_TRIANGLE_STRIP, index * 4, 4);
    }

    /**
     * The frame index is a quad index, and that quad's image supplies the texture bound in draw;
     * it must be below the quad count.
     */
    public final void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
        short image = this.quads[frameIndex * 6 + 2];
        this.currentImage = sheet.getFrame(image);
    }

    public final int getFirstFrame(int index) {
        return this.animations[index * 3];
    }

    public final int getLastFrame(int index) {
        return this.animations[index * 3 + 1];
    }

    public final int getRepeatCount(int index) {
        return this.animations[index * 3 + 2];
    }
}
