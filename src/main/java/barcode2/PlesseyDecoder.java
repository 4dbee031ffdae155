package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Codabar line reader (BarCode.CODABAR). Each character is four bars and three spaces, each narrow
 * or wide, and characters are parted by a narrow gap. A start and a stop character from A to D
 * enclose the data characters 0-9 - $ : / . +.
 */
class PlesseyDecoder extends SegmentBuilder {
    /**
     * CHARS ends with the start and stop characters A to D, so GUARD_A, 16, is the index of A.
     */
    private static final String CHARS = "0123456789-$:/.+ABCD";
    /** The wide elements of each character of CHARS, bar first, as the bits of a 7-bit number. */
    private static final int[] PATTERNS = {0x03, 0x06, 0x09, 0x60, 0x12, 0x42, 0x21, 0x24, 0x30, 0x48,
        0x0C, 0x18, 0x45, 0x51, 0x54, 0x15, 0x1A, 0x29, 0x0B, 0x0E};
    /**
     * WIDTH is the seven runs of one character; PITCH adds the narrow gap that follows it.
     */
    private static final int GUARD_A = 16, WIDTH = 7, PITCH = 8;

    private int quietZoneMode;

    PlesseyDecoder(DebugOverlay host, int threadCount, int quietZoneMode) {
        super(host, threadCount);
        this.quietZoneMode = quietZoneMode;
    }

    @Override
    int getSymbology() {
        return BarCode.CODABAR;
    }

    @Override
    boolean allowsWholeReadingVote() {
        return false;
    }

    @Override
    int symbolCount(int count) {
        // n characters give 8n-1 runs; start, stop and at least one data character.
        return count >= 3 * PITCH - 1 && count % PITCH == PITCH - 1 ? count / PITCH + 1 : -1;
    }

    @Override
    double getStartEdgeGap() {
        return 0;
    }

    @Override
    double getEndEdgeGap() {
        return 0;
    }

    @Override
    int scanLine(int x, int y, int count, int[] runs, int direction, int threshold, int level) {
        // A quiet zone must be wider than the character's width divided by 2 * quietZoneMode.
        int min = Integer.MAX_VALUE, denom = 2 * quietZoneMode;
        // Odd runs are bars; when run 0 is empty the line starts on a bar with no quiet zone.
        for (int i = runs[0] == 0 ? 3 : 1; i + WIDTH < count; i += 2) {
            int sum = 0;
            for (int j = 0; j < WIDTH; j++) sum += runs[i + j];
            // A start character has a quiet zone before it and a narrow gap after; a stop character
            // the opposite.
            boolean start = (i == 1 || runs[i - 1] > sum / denom) && runs[i + WIDTH] < sum / 2;
            boolean stop = runs[i - 1] < sum / 2 && (i + WIDTH == count - 1 || runs[i + WIDTH] > sum / denom);
            if (start || stop) {
                int c = decodeChar(runs, i);
                if (c >= GUARD_A && c < CHARS.length()) {
                    obtainRegion(x, y, runs, i, WIDTH, direction, c, start, threshold, level);
                    if (sum < min) min = sum;
                }
            }
        }
        // The narrowest start or stop character found, or Integer.MAX_VALUE when there is none.
        return min;
    }

    @Override
    boolean tryLink(int count, int[] runs, EdgeSegment left, EdgeSegment right, ArrayList rowSums, HashMap rowCounts) {
        int n = symbolCount(count);
        ArrayList chars = new ArrayList();
        for (int k = 0; k < n; k++) {
            int c = decodeChar(runs, k * PITCH);
            // A to D only at both ends; an unknown data character stays in as NO_CHAR for the vote.
            if (k == 0 || k == n - 1 ? c < GUARD_A || c >= CHARS.length() : c >= GUARD_A && c < CHARS.length())
                return false;
            chars.add(new Integer(c));
        }
        getOrCreateSeq(chars, -1, -1, left, right);
        return true;
    }

    /** Index in CHARS of the seven runs at k, or NO_CHAR: elements past the mid width are wide. */
    private static int decodeChar(int[] runs, int k) {
        int min = Integer.MAX_VALUE, max = 0, bits = 0;
        for (int i = k; i < k + WIDTH; i++) {
            min = Math.min(min, runs[i]);
            max = Math.max(max, runs[i]);
        }
        // The first run becomes the highest bit. For example, runs 1 1 1 1 1 3 3 give min 1 and
        // max 3, so only the last two pass 2 * run > 4, giving 0x03, the character 0.
        for (int i = k; i < k + WIDTH; i++) bits = bits << 1 | (2 * runs[i] > min + max ? 1 : 0);
        // Wide is at least twice narrow; a spread below 3:2 has no wide element.
        for (int c = 0; c < PATTERNS.length && 2 * max >= 3 * min; c++) if (PATTERNS[c] == bits) return c;
        return BarCode.NO_CHAR;
    }

    @Override
    String decodeText(String msg) {
        StringBuffer text = new StringBuffer(msg.length());
        // Each char of msg holds an index into CHARS, not a printable character.
        for (int i = 0; i < msg.length(); i++) text.append(CHARS.charAt(msg.charAt(i)));
        return new String(text);
    }
}
