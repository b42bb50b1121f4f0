/*
 * Fills an 8 by 6 grid with short runs of piece values laid horizontally or vertically at random
 * spots. generate clears the grid, then for each requested piece picks a shape, may stretch it
 * with empty cells by a difficulty roll, and tries the chosen direction before the other. canPlace
 * decides whether a run fits, the tryPlace methods scan for a start that fits and stamp the run,
 * and copyTo hands out the piece values without direction flags.
 */
package app.game;

import mojo.util.RandomUtil;

public final class PatternGenerator {

    private int difficulty;
    private int[][] shapes;
    // 8 x 6 cells; low byte is the piece, 0x100 / 0x200 mark horizontal / vertical use
    private int[] grid = new int[48];
    private int placed;
    /**
     * Four ints per accepted run (x, y, width, height), room for 32 runs; placed counts them.
     */
    private int[] placements = new int[128];
    /**
     * Static scratch buffers shared by every instance; a stretched piece must fit in their 8
     * cells.
     */
    private static int[] scratchA = new int[8];
    private static int[] scratchB = new int[8];
    private int[][] smallPieces = new int[][]{
            {1, 1, 1}};
    private int[][] mixedPieces = new int[][]{{1, 1, 1}, {1, 2}, {2, 1}};
    private int[][] longPieces = new int[][]{{1, 1, 1, 1}};
    private int[][] longMixed = new int[][]{{1, 1, 1, 1}, {1, 1, 2}, {1, 2, 1}, {2, 1, 1}, {2, 2}};

    private void recordPlacement(int x, int y, int w, int h) {
        int[] slots = placements;
        int n = placed;
        int base = n * 4;
        int yIndex = base + 1;
        slots[base] = x;
        int wIndex = yIndex + 1;
        slots[yIndex] = y;
        placements[wIndex] = w;
        placements[wIndex + 1] = h;
        ++placed;
    }

    private boolean tryPlaceHorizontal(int x, int y, int[] pieces, int size) {
        int attempts = 48;
        while (attempts-- > 0) {
            if (x + size <= 8) {
                // Cell index is x + 8 * y.
                int pos = x + (y << 3);
                if (this.canPlace(pos, 1, pieces, size, 0x100)) {
                    this.recordPlacement(x, y, size, 1);
                    int i = 0;
                    while (i < size) {
                        int n = pos;
                        // The piece value and the horizontal flag are ORed into the cell, keeping
                        // any vertical flag already there.
                        grid[n] = grid[n] | pieces[i] | 0x100;
                        ++i;
                        ++pos;
                    }
                    return true;
                }
            }
            // Scans row by row from the start cell, wrapping to row 0 after row 5; 48 tries visit
            // each cell once, and starts where the run would pass column 7 are skipped.
            if (++x != 8) continue;
            y = (y + 1) % 6;
            x = 0;
        }
        return false;
    }

    private boolean canPlace(int pos, int stride, int[] pieces, int size, int bits) {
        for (int i = 0; i < size; ++i) {
            int cell = grid[pos];
            // A cell already used in the same direction blocks the run.
            if ((cell & bits) != 0) {
                return false;
            }
            int val = cell & 0xFF;
            // Runs cross only where one side is empty: a cell holding 1 or 2 accepts only a 0 from
            // the new run.
            if ((val == 1 || val == 2) && pieces[i] != 0) {
                return false;
            }
            pos += stride;
        }
        return true;
    }

    private boolean tryPlaceVertical(int x, int y, int[] pieces, int size) {
        int n = 48;
        while (n-- > 0) {
            if (y + size <= 6) {
                int pos = x + (y << 3);
                if (this.canPlace(pos, 8, pieces, size, 0x200)) {
                    this.recordPlacement(x, y, 1, size);
                    int i = 0;
                    while (i < size) {
                        grid[pos] = grid[pos] | pieces[i] | 0x200;
                        ++i;
                        pos += 8;
                    }
                    return true;
                }
            }
            // Column-major version of the horizontal scan: moves down, then to the next column,
            // wrapping after column 7.
            if (++y != 6) continue;
            x = (x + 1) % 8;
            y = 0;
        }
        return false;
    }

    public final void generate(int count, int size, boolean mixed, int difficulty) {
        this.difficulty = difficulty;
        // Lengths up to 3 use the three-cell shapes, longer ones the four-cell shapes; mixed adds
        // shapes containing 2.
        this.shapes = size <= 3
                ? (mixed ? this.mixedPieces : this.smallPieces)
                : (mixed ? this.longMixed : this.longPieces);
        placed = 0;
        for (int i = 0; i < grid.length; ++i) {
            grid[i] = 0;
        }
        int n = count;
        while (n-- > 0) {
            int difficultyRoll = RandomUtil.nextUpTo(difficulty);
            boolean horizontal = RandomUtil.rollPercent(50);
            int x = RandomUtil.nextUpTo(7);
            int y = RandomUtil.nextUpTo(5);
            int[] shape = this.shapes[RandomUtil.nextUpTo(this.shapes.length - 1)];
            int pieceLen = 0;
            int pickCount = 0;
            int remaining = 0;
            if (difficultyRoll == 0) {
                for (int i = 0; i < shape.length; ++i) {
                    scratchA[i] = shape[i];
                }
                pieceLen = shape.length;
            } else {
                // stretch the shape with empty cells, keeping its ends and scattering the inner ones
                pieceLen = difficultyRoll + shape.length;
                for (int i = 0; i < pieceLen; ++i) {
                    scratchA[i] = 0;
                    scratchB[i] = i;
                }
                // With shape {1, 1, 2} and a roll of 2 the piece is 5 cells: 1 at 0, 2 at 4, and
                // the middle 1 lands in one of slots 1 to 3.
                scratchA[0] = shape[0];
                scratchA[pieceLen - 1] = shape[shape.length - 1];
                pickCount = shape.length - 2;
                // Inner slots are 1 to pieceLen - 2; scratchB is a pool of offsets that shrinks by
                // swapping each picked entry with the last, so no inner slot is chosen twice.
                remaining = pieceLen - 2 - 1;
                int i = 0;
                while (i < pickCount) {
                    int pick = RandomUtil.nextUpTo(remaining);
                    int pos = scratchB[pick];
                    scratchB[pick] = scratchB[remaining];
                    --remaining;
                    scratchA[pos + 1] = shape[i + 1];
                    ++i;
                }
            }
            int[] pieces = scratchA;
            // If neither direction has room the piece is dropped, so count bounds the number of
            // placed runs from above.
            if (horizontal) {
                if (!this.tryPlaceHorizontal(x, y, pieces, pieceLen)) {
                    this.tryPlaceVertical(x, y, pieces, pieceLen);
                }
            } else if (!this.tryPlaceVertical(x, y, pieces, pieceLen)) {
                this.tryPlaceHorizontal(x, y, pieces, pieceLen);
            }
        }
    }

    public final void copyTo(int[] out) {
        for (int i = 0; i < grid.length; ++i) {
            // Masks off the 0x100 and 0x200 flags, leaving the piece value; out needs at least 48
            // entries.
            out[i] = grid[i] & 0xFF;
        }
    }
}
