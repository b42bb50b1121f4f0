/*
 * Holds three fixed point components and compares vectors by value. The public constructor gives a
 * zero vector.
 */
package mojo;

/**
 * A 3-component vector.
 */
public final class FixedVec3 {

    private int x, y, z;

    static {
        new FixedVec3(0, 0, 0);
        new FixedVec3(65536, 0, 0);
        new FixedVec3(0, 65536, 0);
        new FixedVec3(0, 0, 65536);
        new FixedVec3(-65536, 0, 0);
        new FixedVec3(0, -65536, 0);
        new FixedVec3(0, 0, -65536);
    }

    public FixedVec3() {
    }

    private FixedVec3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof FixedVec3) {
            FixedVec3 vec3 = (FixedVec3) obj;
            return x == vec3.x && y == vec3.y && z == vec3.z;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Equal vectors give equal hashes, but different ones can collide, e.g. (1, 1, 0) and (0,
        // 0, 0) both give 0.
        return x ^ y ^ z;
    }
}
