/*
 * Evaluates a keyframed curve at a given key by finding the surrounding key segment and blending
 * the stored values with one of five modes. load must run first, as it fills the key times, the
 * values (channels entries per key), the channel count and the mode. evaluate caches the last
 * segment found, so evaluations that move in small steps start their search near the answer.
 */
package mojo;

/**
 * Contains a set of keyframes from which to interpolate values.
 */
public final class InterpolatedCurve extends BaseLoader {

    /**
     * Key times in ascending order; the segment search depends on that order.
     */
    private int[] keys;
    private int[] values;
    private int channels;
    private int mode;

    /** The last evaluated segment index. */
    private int segment;

    /** A reusable array for returning evaluated results. */
    private static final int[] scratch = new int[4];

    /**
     * Returns a reference to a temporary array containing the evaluation results.
     */
    public final int[] evaluateScratch(int key) {
        // The array is static and shared by every curve, so the next call on any curve overwrites
        // it; it holds four entries, enough for curves of up to four channels.
        evaluate(key, scratch);
        return scratch;
    }

    public final void evaluate(int key, int[] outChannels) {
        // Keys past the end are clamped to the last key, so the curve holds its final value.
        int k = Math.min(key, keys[keys.length - 1]);
        // check last index of search
        int seg = segment;
        if (k >= keys[keys.length - 1]) {
            // At or past the last key, the last segment is used, with t at 1.0.
            seg = keys.length - 2;
        } else if (k <= keys[0]) {
            seg = 0;
        } else {
            // search for the correct segment
            int begin = 0, end = keys.length - 1;
            // A bisection that starts from the cached segment. Example with keys {0, 100, 200,
            // 300}, cache 0 and k 250: 250 is at or above 100, so begin becomes 0 and seg becomes
            // 1; then begin becomes 1 and seg becomes 2, which contains 250.
            for (; ; ) {
                if (k < keys[seg]) end = seg;
                else if (k >= keys[seg + 1]) begin = seg;
                else break; // we got it!
                seg = (begin + end) >> 1;
            }
        }
        segment = seg;

        int begin = keys[seg];

        // [k0,k1] are the two keys surrounding the key
        // get their distance in time...
        int keysDist = keys[seg + 1] - begin;
        // calculate interpolation coefficient in 0..65536 -> [0, 1]
        int t = FixedMath.divFixed((k - begin) << 16, keysDist << 16);
        // Values are stored per key, with channels entries each, so this segment's start is seg *
        // channels.
        int valuesIndex = seg * channels;

        int i;
        switch (mode) {
            // Step mode: the segment's starting value is returned unchanged.
            case 3:
                for (i = 0; i < channels; i++) {
                    outChannels[i] = values[valuesIndex];
                    valuesIndex++;
                }
                break;
            case 0:
                for (i = 0; i < channels; i++) {
                    int prev = values[valuesIndex];
                    int next = values[channels + valuesIndex];
                    // Linear: with prev 0, next 65536 and t 32768, the result is 32768.
                    outChannels[i] = prev + FixedMath.mulFixed(t, next - prev);
                    valuesIndex++;
                }
                break;
            case 1:
                int upperBound = channels * (keys.length - 1);
                for (i = 0; i < channels; i++) {
                    int prev = values[valuesIndex];
                    int center = values[channels + valuesIndex];
                    // On the last segment there is no key after next, so the index is capped at
                    // upperBound.
                    int next = values[Math.min(upperBound, valuesIndex + channels * 2)];
                    // do 2 linear interpolations
                    int a = prev + FixedMath.mulFixed(center - prev, t);
                    int b = center + FixedMath.mulFixed(next - center, t - 65536);
                    int tt = FixedMath.mulFixed(t, t);
                    // The two linear blends are mixed by t squared, so a dominates near the start
                    // and b near the end.
                    outChannels[i] = FixedMath.mulFixed(a, 65536 - tt) + FixedMath.mulFixed(b, tt);
                    valuesIndex++;
                }
                break;
            case 2:
                int limit = channels * (keys.length - 1);
                for (i = 0; i < channels; i++) {
                    int prev = values[valuesIndex];
                    int center = values[channels + valuesIndex];
                    // Neighbours before the first key and after the last are clamped to index 0
                    // and limit.
                    int aPrev = values[Math.max(0, valuesIndex - channels)];
                    int aNext = values[Math.min(limit, valuesIndex + channels * 2)];
                    // calculate the slopes...
                    int acc = aNext - center - aPrev + prev;
                    // actual interpolation
                    int tt = FixedMath.mulFixed(t, t);
                    int a = FixedMath.mulFixed(FixedMath.mulFixed(acc, t), tt) + FixedMath.mulFixed(aPrev - prev - acc, tt);
                    outChannels[i] = prev + a + FixedMath.mulFixed(center - aPrev, t);
                    valuesIndex++;
                }
                break;
            case 4:
                valuesIndex = channels * seg;

                // get the factor as a cosine interpolation factor
                int angle = FixedMath.mulFixed(t, 205887);
                // tf is (1 - cos(angle)) * 0.5, so at t = 0 it is 0 and the output starts at prev.
                int tf = FixedMath.mulFixed(65536 - FixedMath.cosFixed(angle), 32768);
                for (i = 0; i < channels; i++) {
                    int prev = values[valuesIndex];
                    outChannels[i] = prev + FixedMath.mulFixed(tf, values[channels + valuesIndex] - prev);
                    valuesIndex++;
                }
                break;
        }
    }

    @Override
    public final void load(ByteReader reader) {
        // The fields are read in this fixed order, which must match the layout of the data.
        keys = reader.readInts();
        values = reader.readInts();
        channels = reader.readUnsignedByte();
        mode = reader.readUnsignedByte();
    }

    public final int getLastKey() {
        return keys[keys.length - 1];
    }
}
