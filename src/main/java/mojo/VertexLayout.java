package mojo;

/**
 * Contains a set of attributes describing the layout of mesh vertices, with derivative information.
 */
public final class VertexLayout {
    /**
     * Every single-attribute layout aliases this array, and getOffsets hands it out, so it must
     * never be written.
     */
    private static final int[] zeroOffsets = {0};
    public static final VertexLayout POSITION_ONLY = new VertexLayout(new VertexAttribute[]{VertexAttribute.POSITION});
    public static final VertexLayout POSITION_TEX_COORD = new VertexLayout(new VertexAttribute[]{VertexAttribute.POSITION, VertexAttribute.TEX_COORD});

    /** The definitions of the individual attributes. */
    private VertexAttribute[] attributes;

    /** The byte offsets of each attribute within a vertex. */
    private int[] offsets;

    /** The total vertex size in bytes. */
    private int stride;

    /**
     * Leaves attributes and offsets null and the stride at zero.
     */
    public VertexLayout() {
    }

    private VertexLayout(VertexAttribute[] attributes) {
        this.attributes = attributes;
        computeLayout();
    }

    /**
     * Sets up the offsets and stride for the current attribute definitions.
     */
    private void computeLayout() {
        if (attributes.length == 1) {
            this.offsets = zeroOffsets;
        } else {
            this.offsets = new int[attributes.length];
        }
        int offset = 0;
        for (int ii = 0; ii < attributes.length; ii++) {
            VertexAttribute attribute = attributes[ii];
            this.offsets[ii] = offset;
            int dataSize = 0;
            // byte size of one component of the attribute's data type
            switch (attribute.type) {
                // Type codes pair by byte width: 0 and 1 are one byte, 2 and 3 are two, and 4 and
                // 5 are four. Any other code adds zero bytes.
                case 0:
                case 1:
                    dataSize = 1;
                    break;
                case 2:
                case 3:
                    dataSize = 2;
                    break;
                case 4:
                case 5:
                    dataSize = 4;
                    break;
            }
            // Attributes are packed with no alignment padding. A code-4 attribute of count 3
            // followed by a code-2 attribute of count 3 gives offsets 0 and 12 and stride 18.
            offset += dataSize * attribute.count;
        }
        this.stride = offset;
    }

    /**
     * Returns the total byte size of a vertex with this layout.
     */
    public final int getStride() {
        return stride;
    }

    /**
     * Returns a reference to an array containing the byte offsets of each attribute within a vertex.
     */
    public final int[] getOffsets() {
        return offsets;
    }

    /**
     * Returns a reference to an array containing the attribute definitions.
     */
    public final VertexAttribute[] getAttributes() {
        return attributes;
    }

    @Override
    public final boolean equals(Object obj) {
        // Identity comparison: separately built layouts never compare equal, so reuse the shared
        // constants when a match is needed.
        return this == obj;
    }
}
