/*
 * Draws one rectangle of a texture atlas as a textured quad. All images share one static vertex
 * array and one GL buffer. An image's first draw writes its four vertices into the next 16-int
 * slot and remembers that slot, and later draws only bind the buffer and draw those four vertices
 * as a triangle strip. The public draw methods differ only in how they set the renderer's color,
 * transform and texture before drawBatched.
 */
package mojo;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import mojo.util.QuadWriter;

public final class Image extends Element {

    /**
     * Scratch matrix for drawTransformed, shared by all images, so drawing must stay on one
     * thread.
     */
    private static final Matrix tempMatrix = new Matrix();

    private static int[] vertices;
    private static GlBuffer vertexBuffer;
    /**
     * Count of 16-int slots handed out. Nothing in this class lowers it.
     */
    private static int imageCount;

    protected Image() {
    }

    // Each image owns 16 ints (4 vertices) of the shared vertex buffer
    private static void writeVertices(int slot, Image image) {
        // Each vertex is 4 ints: position x and y at offsets 0 and 1, and texture coordinates at 2
        // and 3. That gives the stride 4 and the base + 2 start of the second write. Positions run
        // from 0,0 to width and height in 16.16.
        int base = slot * 16;
        QuadWriter.writeQuad(vertices, 
            base, 4,
            0, 0, image.width << 16, image.height << 16);
        QuadWriter.writeScaledQuad(vertices, 
            base + 2, 4,
            image.texture, 
            image.offsetX, image.offsetY, 
            image.width, image.height);
        vertexBuffer.uploadInts(vertices, base, base, 16);
    }

    int offsetX;
    int offsetY;
    int width;
    int height;
    Texture texture;
    /**
     * First vertex index of this image's slot (slot * 4), or -1 until the first draw assigns one.
     */
    private int slotIndex = -1;
    /**
     * ARGB color sent to the renderer on each draw. -1 is opaque white.
     */
    private int color = -1;

    final void setup(int offsetX, int offsetY, int width, int height, Texture texture) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.texture = texture;
        // slotIndex / 4 turns the vertex index back into the slot number, so an image that has
        // already been drawn gets its quad rewritten in place.
        if (slotIndex != -1) {
            writeVertices(slotIndex / 4, this);
        }
    }

    @Override public final void dispose() {
        // Only the texture is released. The vertex slot stays assigned.
        if (texture != null) {
            texture.release();
            texture = null;
        }
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void drawAt(int x, int y, int anchor) {
        int drawX = x;
        int drawY = y;

        // Anchor bits: 0x10 centers horizontally, 2 aligns right, 0x20 centers vertically, 8 aligns bottom
        if ((anchor & 0x10) != 0) drawX -= width >> 1;
        else if ((anchor & 2) != 0) drawX -= width;
        // Example: height 12 with bit 0x20 moves the top edge up 6 pixels, and the width bits
        // above work the same way.
        if ((anchor & 0x20) != 0) drawY -= height >> 1;
        else if ((anchor & 8) != 0) drawY -= height;

        GlRenderer gl = GlRenderer.instance;
        gl.setColor(color);
        // The pixel position becomes 16.16 fixed point, and the quad is drawn from its own origin
        // at that offset.
        gl.setTranslation(drawX << 16, drawY << 16, 0);
        gl.setTexture(0, texture);

        drawBatched(gl);
    }

    private void drawBatched(GlRenderer gl) {
        if (slotIndex == -1) {
            GlRenderer renderer = GlRenderer.instance;
            if (vertexBuffer == null) {
                // First use gives room for 64 images (1024 ints / 16). The GL buffer is sized in
                // bytes, at 4 per int.
                vertices = new int[1024];
                vertexBuffer = renderer.createVertexBuffer(vertices.length * 4, GL11.GL_STATIC_DRAW);
            } else if (imageCount == vertices.length / 16) {
                // Full: the array doubles, so 64 slots become 128, and the GL buffer is recreated
                // and refilled with every existing quad so earlier images still draw.
                int[] grown = new int[2 * imageCount * 16];
                Platform.copyInts(vertices, 0, grown, 0, imageCount * 16);
                vertices = grown;
                vertexBuffer.dispose();
                vertexBuffer = renderer.createVertexBuffer(vertices.length * 4, GL11.GL_STATIC_DRAW);
                vertexBuffer.uploadInts(vertices, 0, 0, imageCount * 16);
            }
            writeVertices(imageCount, this);
            slotIndex = imageCount * 4;
            ++imageCount;
        }
        gl.bindArrayBuffer(vertexBuffer, 0, VertexLayout.POSITION_TEX_COORD);
        // Draws the 4 vertices starting at this image's vertex index in the shared buffer.
        gl.drawArrays(GL10.GL_TRIANGLE_STRIP, slotIndex, 4);
    }

    public final void drawTransformed(int x, int y, int anchor, Matrix transform) {
        // The transform works about the image center: the half-size offset is applied inside the
        // given transform, then the result moves to x, y. Width 20 and height 10 put the origin at
        // -10, -5.
        int originX = -(width >> 1);
        int originY = -(height >> 1);

        tempMatrix.set(transform);
        tempMatrix.applyTranslation(originX << 16, originY << 16);
        tempMatrix.translate(x << 16, y << 16);

        GlRenderer gl = GlRenderer.instance;
        gl.setColor(color);
        gl.loadModelMatrix(tempMatrix);
        gl.setTexture(0, texture);

        drawBatched(gl);
    }

    public final void drawWithMatrix(FixedMatrix matrix) {
        GlRenderer gl = GlRenderer.instance;
        gl.setColor(color);
        gl.loadMatrix(matrix);
        gl.setTexture(0, texture);

        drawBatched(gl);
    }

    public final void drawMatrix(Matrix matrix) {
        GlRenderer gl = GlRenderer.instance;
        gl.setColor(color);
        gl.loadModelMatrix(matrix);
        gl.setTexture(0, texture);

        drawBatched(gl);
    }

    public final boolean isEmpty() {
        return texture == null || texture.isEmpty();
    }

    public final int getOffsetX() { return offsetX; }
    public final int getOffsetY() { return offsetY; }
    public final int getWidth() { return width; }
    public final int getHeight() { return height; }
    public final Texture getTexture() { return texture; }
    public final int getColor() { return color; }

}
