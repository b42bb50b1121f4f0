/*
 * Backs Encoder blocks with GL buffers: each new block index gets a 65536-byte dynamic buffer, an
 * index or a vertex buffer by bufferKind, kept in an array that doubles when full. bufferAt maps
 * an offset to its block's buffer.
 */
package mojo;

import javax.microedition.khronos.opengles.GL11;

import mojo.facebook.Encoder;

/**
 * Pool of GL buffer allocations.
 */
public final class VertexBufferPool extends Encoder {
    private GlBuffer[] buffers = new GlBuffer[4];
    private int bufferKind;

    public VertexBufferPool(int bufferKind) {
        super(256, 65536);
        this.bufferKind = bufferKind;
    }

    @Override
    public final void onNewBlock(int index) {
        if (index == this.buffers.length) {
            GlBuffer[] grown = new GlBuffer[index * 2];
            Platform.copyObjects(this.buffers, 0, grown, 0, index);
            this.buffers = grown;
        }
        GlRenderer renderer = GlRenderer.instance;
        // bufferKind 0 selects createIndexBuffer. Any other value selects createVertexBuffer.
        if (this.bufferKind == 0) {
            this.buffers[index] = renderer.createIndexBuffer(65536, GL11.GL_DYNAMIC_DRAW);
        } else {
            this.buffers[index] = renderer.createVertexBuffer(65536, GL11.GL_DYNAMIC_DRAW);
        }
    }

    public final GlBuffer bufferAt(int offset) {
        // The low 24 bits select the block: 0x30010 gives 196624 / 65536 = 3.
        return this.buffers[(16777215 & offset) / 65536];
    }
}
