package mojo;

import mojo.facebook.Encoder;

/**
 * Pool of GL buffer allocations.
 */
public final class VertexBufferPool extends Encoder {
    private GlBuffer[] buffers = new GlBuffer[4];
    private int dynamicUsage;

    public VertexBufferPool(int dynamicUsage) {
        super(256, 65536);
        this.dynamicUsage = dynamicUsage;
    }

    @Override
    public final void onNewBlock(int index) {
        // The array doubles once the index reaches its length, so 4 slots grow to 8. The index
        // must not skip past the length.
        if (index == this.buffers.length) {
            GlBuffer[] grown = new GlBuffer[index * 2];
            Platform.copyObjects(this.buffers, 0, grown, 0, index);
            this.buffers = grown;
        }
        GlRenderer renderer = GlRenderer.instance;
        // dynamicUsage 0 selects createIndexBuffer. Any other value selects createVertexBuffer.
        if (this.dynamicUsage == 0) {
            this.buffers[index] = renderer.createIndexBuffer(65536, 35048);
        } else {
            this.buffers[index] = renderer.createVertexBuffer(65536, 35048);
        }
    }

    public final GlBuffer removeAt(int offset) {
        // Each buffer spans 65536 bytes. The low 24 bits of offset, divided by 65536, pick the
        // buffer: 0x23000 lands in buffer 2.
        return this.buffers[(16777215 & offset) / 65536];
    }
}
