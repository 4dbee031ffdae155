package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Code 128 line reader (BarCode.CODE128): finds start and stop patterns on scan lines, decodes the
 * six-element symbols between them and turns code sets A, B and C into text.
 */
class BarDecoder extends SegmentBuilder {
    /**
     * Bar and space widths in modules (ISO/IEC 15417), written as decimal digits; the index is the
     * symbol value. 103 to 105 are start A, B and C, 106 is the seven-element stop.
     */
    private static final int[] PATTERNS = {212222, 222122, 222221, 121223, 121322, 131222, 122213,
        122312, 132212, 221213, 221312, 231212, 112232, 122132, 122231, 113222, 123122, 123221, 223211,
        221132, 221231, 213212, 223112, 312131, 311222, 321122, 321221, 312212, 322112, 322211, 212123,
        212321, 232121, 111323, 131123, 131321, 112313, 132113, 132311, 211313, 231113, 231311, 112133,
        112331, 132131, 113123, 113321, 133121, 313121, 211331, 231131, 213113, 213311, 213131, 311123,
        311321, 331121, 312113, 312311, 332111, 314111, 221411, 431111, 111224, 111422, 121124, 121421,
        141122, 141221, 112214, 112412, 122114, 122411, 142112, 142211, 241211, 221114, 413111, 241112,
        134111, 111242, 121142, 121241, 114212, 124112, 124211, 411212, 421112, 421211, 212141, 214121,
        412121, 111143, 111341, 131141, 114113, 114311, 411113, 411311, 113141, 114131, 311141, 411131,
        211412, 211214, 211232, 2331112};
    private static final int START_A = 103, STOP = 106;

    protected int quietZoneMode;
    protected boolean ignoreChecksum;

    BarDecoder(DebugOverlay host, int threadCount, boolean ignoreChecksum, int quietZoneMode, boolean strict) {
        super(host, threadCount, strict);
        this.ignoreChecksum = ignoreChecksum;
        this.quietZoneMode = quietZoneMode;
    }

    /**
     * Matches count widths against the patterns minCode..maxCode by the sums of neighbouring bar and
     * space pairs, which stay true when all bars print too thick or too thin. Returns the closest
     * code, or -1 (with flags non-zero NO_CHAR, a symbol that does not vote) when even the closest
     * one is off by two modules or more.
     */
    protected int decodeSymbol(int[] widths, int start, int count, int modules, int minCode, int maxCode, int flags) {
        // Proportions are compared by cross-multiplying, so no division is needed. A width pair w
        // in a symbol of sum pixels, against p modules out of modules, costs |w*modules - p*sum|.
        int sum = 0;
        for (int i = 0; i < count; i++)
            sum += widths[start + i];
        // Fewer pixels than modules cannot resolve a module. This also rules out a zero sum.
        if (sum < modules)
            return -1;
        int best = -1, bestError = Integer.MAX_VALUE;
        for (int code = minCode; code <= maxCode; code++) {
            int error = 0, p = PATTERNS[code];
            // Digits are read from the last one, so each step pairs the next two widths from the
            // right with the next two digits of p.
            for (int i = count - 1; i > 0; i--, p /= 10)
                error += Math.abs((widths[start + i] + widths[start + i - 1]) * modules - (p % 10 + p / 10 % 10) * sum);
            if (error < bestError) {
                bestError = error;
                best = code;
            }
        }
        // error/sum is the total deviation in modules, so a value below 2*sum means less than two
        // modules in all. With sum 22 and modules 11, widths 5+4 against a 4-module pair cost
        // |99-88| = 11, which is half a module.
        if (bestError < 2 * sum)
            return best;
        return flags != 0 ? BarCode.NO_CHAR : -1;
    }

    protected EdgeSegment showMatch(int x, int y, int[] widths, int start, int count, int direction, int code, boolean left, int threshold, int level) {
        return obtainRegion(x, y, widths, start, count, direction, code, left, threshold, level);
    }

    /** The check symbol is the start value plus each data value times its position, mod 103. */
    protected boolean verifyChecksum(String raw) {
        // raw holds the start, data, check and stop values as chars, so n is the index of the
        // check symbol. Start B (104) with one data value 33 gives 104+33 = 137, and 137 % 103 =
        // 34.
        int n = raw.length() - 2, sum = raw.charAt(0);
        for (int i = 1; i < n; i++)
            sum += i * raw.charAt(i);
        return sum % 103 == raw.charAt(n);
    }

    @Override
    int getSymbology() {
        return BarCode.CODE128;
    }

    /** Readings can be told apart by the check symbol, unless it is ignored. */
    @Override
    boolean allowsWholeReadingVote() {
        return !ignoreChecksum;
    }

    /**
     * Six runs per symbol and seven for the stop: start, at least one data symbol and the check
     * symbol give 25 runs or more. Returns the symbol count, stop included.
     */
    @Override
    int symbolCount(int count) {
        // 25 runs give 4 symbols and 31 runs give 5. Any count that is not 7 more than a multiple
        // of 6 is rejected.
        return count >= 25 && count % 6 == 1 ? (count - 7) / 6 + 1 : -1;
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
    int scanLine(int x, int y, int n, int[] widths, int direction, int threshold, int level) {
        // Bars lie at odd indices; a line that starts dark (widths[0] == 0) has no quiet zone
        // before its first bar.
        int i = widths[0] == 0 ? 3 : 1, s = 0, minCost = Integer.MAX_VALUE;
        for (int j = 0; j < 6; j++)
            s += widths[i + j];
        // With a 22-pixel symbol, mode 1 needs a gap of more than 11 pixels and mode 2 more than
        // 5; mode 100 accepts nearly any gap.
        int quietDivisor = 2 * quietZoneMode;
        // i+7 must stay below n because the stop test reads widths[i+7].
        while (i + 7 < n) {
            int code;
            // start symbol: quiet zone before it, a bar of at most four modules after it
            if ((i == 1 || widths[i - 1] > s / quietDivisor) && widths[i + 6] < s / 2
                    && (code = decodeSymbol(widths, i, 6, 11, START_A, START_A + 2, 0)) >= 0) {
                showMatch(x, y, widths, i, 6, direction, code, true, threshold, level);
                // minCost is the narrowest matched symbol in pixels, or Integer.MAX_VALUE when
                // nothing matched.
                minCost = Math.min(minCost, s);
            }
            // stop symbol: quiet zone (or the end of the line) after it
            if (widths[i - 1] < s && (i + 7 == n - 1 || widths[i + 7] > (s + widths[i + 6]) / quietDivisor)
                    && decodeSymbol(widths, i, 7, 13, STOP, STOP, 0) == STOP) {
                showMatch(x, y, widths, i, 7, direction, STOP, false, threshold, level);
                minCost = Math.min(minCost, s);
            }
            // The window moves by one bar and one space, so i stays on a bar and s stays the sum
            // of the six runs from i.
            s -= widths[i] + widths[i + 1];
            i += 2;
            s += widths[i + 4] + widths[i + 5];
        }
        return minCost;
    }

    /**
     * Decodes start, data, check and stop symbols between two edges; a data symbol that matches
     * no pattern is kept as NO_CHAR so the other lines decide it.
     */
    @Override
    boolean tryLink(int count, int[] runs, EdgeSegment left, EdgeSegment right, ArrayList rowSums, HashMap rowCounts) {
        int symbols = symbolCount(count);
        if (symbols < 0 || decodeSymbol(runs, count - 7, 7, 13, STOP, STOP, 0) != STOP)
            return false;
        ArrayList codes = new ArrayList();
        for (int k = 0; k < symbols - 1; k++) {
            // runs[0] is taken as the first bar of the start symbol. Data and check symbols use
            // flags 1, so a miss becomes NO_CHAR instead of failing the line.
            int code = k == 0 ? decodeSymbol(runs, 0, 6, 11, START_A, START_A + 2, 0) : decodeSymbol(runs, 6 * k, 6, 11, 0, 102, 1);
            if (code < 0)
                return false;
            codes.add(new Integer(code));
        }
        codes.add(new Integer(STOP));
        getOrCreateSeq(codes, -1, -1, left, right);
        return true;
    }

    /**
     * Turns start, data, check and stop values into text. Code set A gives ASCII 32-95 and control
     * characters, B gives ASCII 32-127, C gives digit pairs; SHIFT switches between A and B for
     * one symbol; FNC1 to FNC4 add nothing.
     */
    @Override
    String decodeText(String raw) {
        if (!ignoreChecksum && !verifyChecksum(raw))
            return null;
        StringBuffer sb = new StringBuffer();
        // Start values 103, 104 and 105 give sets 0, 1 and 2.
        int set = raw.charAt(0) - START_A; // 0 = A, 1 = B, 2 = C
        boolean shift = false;
        // The last two values, check and stop, produce no text.
        for (int i = 1; i < raw.length() - 2; i++) {
            // A shift lasts for one symbol only, because it is cleared right after it is read.
            int c = raw.charAt(i), current = shift ? 1 - set : set;
            shift = false;
            if (current == 2) {
                // Value 7 gives "07". Values 100 and 101 switch to B and A, and 102 adds nothing.
                if (c < 100) {
                    sb.append((char) ('0' + c / 10));
                    sb.append((char) ('0' + c % 10));
                } else if (c < 102)
                    set = 101 - c; // CODE B, CODE A
            } else if (c < 64 || current == 1 && c < 96)
                sb.append((char) (c + 32));
            else if (c < 96)
                sb.append((char) (c - 64));
            else if (c == 98)
                shift = true;
            else if (c == 99)
                set = 2;
            else if (c == 100 + current) // CODE B in A, CODE A in B
                set = 1 - current;
        }
        return new String(sb);
    }
}
