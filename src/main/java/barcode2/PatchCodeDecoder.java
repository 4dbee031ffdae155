package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Telepen line reader (BarCode.TELEPEN). Each ASCII character is one byte, seven bits and an even
 * parity bit sent least significant first, drawn in 16 modules as bar and space pairs (narrow one
 * module, wide three). The start '_' and stop 'z' enclose the data and a check character that
 * brings the sum of the data and the check to a multiple of 127.
 */
class PatchCodeDecoder extends SegmentBuilder {
    private static final int START = '_', STOP = 'z', START_RUNS = 12, STOP_RUNS = 11;

    private int quietZoneMode;

    PatchCodeDecoder(DebugOverlay host, int threadCount, int quietZoneMode) {
        super(host, threadCount);
        this.quietZoneMode = quietZoneMode;
    }

    @Override
    int getSymbology() {
        return BarCode.TELEPEN;
    }

    @Override
    boolean allowsWholeReadingVote() {
        return true;
    }

    @Override
    int symbolCount(int count) {
        // Bar and space pairs ending on a bar; start, a check character of six runs or more, stop.
        return count >= START_RUNS + 6 + STOP_RUNS && count % 2 == 1 ? count / 2 + 1 : -1;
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
        // The start's 12 runs span 16 modules, so its quiet zone must exceed 8 / quietZoneMode
        // modules.
        int min = Integer.MAX_VALUE, denom = 2 * quietZoneMode;
        // Odd runs are bars; when run 0 is empty the line starts on a bar with no quiet zone.
        for (int i = runs[0] == 0 ? 3 : 1; i + STOP_RUNS < count; i += 2) {
            int sum = 0;
            for (int j = 0; j < START_RUNS; j++) sum += runs[i + j];
            // The start is ten narrow runs and two wide after a quiet zone, the stop its mirror:
            // two wide runs and nine narrow before a quiet zone.
            boolean start = (i == 1 || runs[i - 1] > sum / denom) && isGuard(runs, i, START_RUNS, sum, START_RUNS - 2);
            // Now the sum of the first 11 runs (15 modules); run i + 11 is the stop's quiet zone.
            sum -= runs[i + STOP_RUNS];
            // A run set found as a start is never also reported as a stop.
            boolean stop = !start && (i + STOP_RUNS == count - 1 || runs[i + STOP_RUNS] > sum / denom)
                && isGuard(runs, i, STOP_RUNS, sum, 0);
            if (start || stop) {
                obtainRegion(x, y, runs, i, start ? START_RUNS : STOP_RUNS, direction, start ? START : STOP, start,
                    threshold, level);
                if (sum < min) min = sum;
            }
        }
        return min;
    }

    /** True when the n runs at i, summing to sum, are narrow but for the two wide ones from wide on. */
    private static boolean isGuard(int[] runs, int i, int n, int sum, int wide) {
        // n runs with two wide span n+4 modules; a run of two modules or more is wide.
        for (int j = 0; j < n; j++)
            if (runs[i + j] * (n + 4) >= 2 * sum != (j == wide || j == wide + 1)) return false;
        return true;
    }

    @Override
    boolean tryLink(int count, int[] runs, EdgeSegment left, EdgeSegment right, ArrayList rowSums, HashMap rowCounts) {
        // Twice the mid width between narrow and wide bars, and spaces, as the start character shows.
        int[] limit = new int[2];
        // Five narrow bars and five narrow spaces. Example: narrow 2 px, wide 6 px gives limit 8,
        // so a bar is wide above 4 px.
        for (int j = 0; j < START_RUNS - 2; j++) limit[j % 2] += runs[j];
        for (int j = 0; j < 2; j++) limit[j] = limit[j] / 5 + runs[START_RUNS - 2 + j];
        ArrayList chars = new ArrayList();
        int value = 0, bits = 0;
        boolean inside = false;
        for (int j = 0; j < count; j += 2) {
            // The space after the last bar lies in the quiet zone and counts as narrow.
            boolean wideBar = 2 * runs[j] > limit[0], wideSpace = j + 1 < count && 2 * runs[j + 1] > limit[1];
            // A 1 is narrow-narrow. The zeros pair off: 00 is wide-narrow, 010 wide-wide, and
            // 01..10 narrow-wide at both ends, with narrow-narrow for the ones between.
            String unit = !wideBar && !wideSpace ? "1" : inside ? (wideBar ? null : "10")
                : !wideBar ? "01" : wideSpace ? "010" : "00";
            if (unit == null) return false;
            // A narrow-wide pair opens and closes a 01..10 run. Inside one, a wide bar is invalid.
            inside ^= !wideBar && wideSpace;
            for (int b = 0; b < unit.length(); b++) {
                // Bits arrive least significant first.
                value |= (unit.charAt(b) - '0') << bits;
                if (++bits == 8) {
                    // All 8 bits, parity included, must hold an even count of ones.
                    if (Integer.bitCount(value) % 2 != 0) return false;
                    chars.add(new Integer(value & 0x7F));
                    value = bits = 0;
                }
            }
        }
        int n = chars.size();
        // Needs a whole last byte, no open 01..10 run, and at least start, check and stop.
        if (bits != 0 || inside || n < 3 || ((Integer)chars.get(0)).intValue() != START
            || ((Integer)chars.get(n - 1)).intValue() != STOP)
            return false;
        getOrCreateSeq(chars, -1, -1, left, right);
        return true;
    }

    @Override
    String decodeText(String msg) {
        int sum = 0;
        // Sums the data and the check character, leaving out start and stop.
        for (int i = 1; i < msg.length() - 1; i++) sum += msg.charAt(i);
        // The text is the data between the start and the check character.
        return sum % 127 == 0 ? msg.substring(1, msg.length() - 2) : null;
    }
}
