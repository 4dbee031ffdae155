/*
 * Reads PDF417 symbols. scanLine marks start and stop patterns as edges. prepareCandidates then
 * reads the row indicator column beside each edge and fits its rows to a line. tryLink samples
 * every codeword row between a start edge's indicator and a stop edge's, or across as many columns
 * as the start indicator gives, then runs Reed-Solomon correction and compaction decoding. The
 * static TABLE, built once from MASK, maps each 17-module width pattern to its codeword and
 * cluster, and decode only reads it. tryLink needs a RowIndicatorInfo already attached to the
 * start edge; without one it returns false.
 */
package barcode2;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * PDF417 reader (BarCode.PDF417). Scan lines find the start and stop patterns; the row indicators
 * beside them give each edge a RowIndicatorInfo, and tryLink reads the rows between two edges.
 */
class DataBarDecoder extends SegmentBuilder {
    /**
     * Module widths of the start pattern (17 modules in all) and the stop pattern (18 modules in
     * all), which matches compares runs against.
     */
    private static final int[] START = {8, 1, 1, 1, 1, 1, 1, 3}, STOP = {7, 1, 1, 3, 1, 1, 1, 2, 1};

    /**
     * The ISO/IEC 15438 codeword tables, one bit per bar-space pattern (4 bars, 4 spaces, 17
     * modules, 1 to 6 each) of clusters 0, 3 and 6 in turn. Within a cluster the patterns are taken
     * in order of their edge-to-similar-edge widths t2..t7, and the set ones are codewords 0..928.
     */
    private static final String MASK =
        "/00/0D/Dxf99f/H89/9X/X1//f9X/1RVQf/Q/1P13//PqrrSD61yD2z//3tZ6tPq8vd//+tds9vX//V7UoqpKAA++r/r7//u" +
        "1nbI+b09v/7512r65NPMj3Nr7//N7/WW2r26/+3+5vqqpUlAABN/f//33zrtXt3//avfZy21e3f/u/3N/3Odz//v9v7u9VVV" +
        "UATVV8/1qv7+uu+3W7+6/u/u7vv//gAAAAAAAAAAAAAAAAAAAAAAAAAP////////3+////////7//////////////+/P////" +
        "///v//35vf6vf6vf6vb3//2/2/2/2//+/37/f////z////////9v9v9v9v//+/+v+3+3+3///////////////7+/v7//////" +
        "///////v////////////Pz/////3/wP/n/3///+/+//////////7//9///////6vf+//////b////9//////////2//////V" +
        "7+3///2///+/////f//3///d////6vf2////b///7///z////3///t///+r39v//2///f/j////9//73//39v///////+///" +
        "///8AA==";

    /** Text compaction sub-modes: alpha, lower, mixed, punctuation. Chars below 7 switch modes. */
    private static final String[] SUB = {"ABCDEFGHIJKLMNOPQRSTUVWXYZ \1\2\3",
        "abcdefghijklmnopqrstuvwxyz \4\2\3", "0123456789&\r\t,:#-.$/+%*=^\5 \1\6\3",
        ";<>@[\\]_`~!\r\t,:\n-.$/\"|*()?{}'\6"};

    /** Pattern (its module widths as decimal digits) to codeword value plus 1000 * cluster index. */
    private static final HashMap<Integer, Integer> TABLE = new HashMap<>();

    static {
        byte[] mask = Base64.getDecoder().decode(MASK);
        long[] all = new long[3488];
        int n = 0;
        // p runs over all 6^8 = 1679616 ways to give eight elements a width of 1 to 6, one base-6
        // digit per element, lowest digit first.
        for (int p = 0; p < 1679616; p++) {
            int q = p, key = 0, sum = 0, k = 18, prev = 0;
            long order = 0;
            for (int j = 0; j < 8; j++, q /= 6) {
                int w = q % 6 + 1;
                sum += w;
                // key spells the widths as eight decimal digits, first element first; e.g. widths
                // 3,1,1,1,1,1,3,6 give 31111136.
                key = key * 10 + w;
                // k = 18 + bar1 - bar2 + bar3 - bar4, using elements 0, 2, 4 and 6; the 18 keeps k
                // positive, since the differences add up to at least -10.
                k += j % 4 == 0 ? w : j % 4 == 2 ? -w : 0;
                // From the third element on, order gains one base-13 digit: this element's width
                // plus the one before it (2 to 12). The six sums therefore compare digit by digit.
                if (j > 1)
                    order = order * 13 + prev + w;
                prev = w;
            }
            // Only 17-module patterns whose k is a multiple of 3 are kept, and k % 9 / 3 gives
            // their cluster as 0, 1 or 2. Packed as (cluster * 13^6 + order) * 10^8 + key, the
            // sort orders them by cluster, then by width sums, then by key.
            if (sum == 17 && k % 3 == 0)
                all[n++] = ((k % 9 / 3) * 4826809L + order) * 100000000L + key;
        }
        Arrays.sort(all);
        for (int i = 0, v = 0; i < n; i++) {
            // 482680900000000 is 13^6 * 10^8, so the quotient is the cluster; v restarts at 0
            // whenever the cluster changes.
            int cluster = (int) (all[i] / 482680900000000L);
            if (i > 0 && cluster != all[i - 1] / 482680900000000L)
                v = 0;
            // Bit i of the decoded mask, read most significant first within each byte, marks the
            // i-th sorted pattern as a codeword; set patterns get consecutive values within their
            // cluster.
            if ((mask[i >> 3] >> (7 - (i & 7)) & 1) != 0)
                TABLE.put((int) (all[i] % 100000000L), cluster * 1000 + v++);
        }
    }

    DataBarDecoder(DebugOverlay host, int threads, int quietZoneMode) {
        super(host, threads);
    }

    /** Gives every start and stop edge that has none yet the row indicator read beside it. */
    void prepareCandidates(BarcodeReader reader, int[] rowBuf, ExecutorService executor) {
        // Candidates are read as start edges and results as stop edges; the flag changes which
        // side is sampled, where the runs start and how the cluster is counted.
        for (Object e : getCandidates())
            readIndicator(reader, (EdgeSegment) e, true, rowBuf);
        for (Object e : getResults())
            readIndicator(reader, (EdgeSegment) e, false, rowBuf);
    }

    /** Image point of a (cross, along) position, cross being the scan axis. */
    private static int[] point(int direction, double cross, double along) {
        // For directions 90 and 270 the cross coordinate is x and along is y; for the others it is
        // the reverse.
        int c = (int) Math.round(cross), a = (int) Math.round(along);
        return direction == 90 || direction == 270 ? new int[] {c, a} : new int[] {a, c};
    }

    /**
     * Traces across the edge at each position along it and decodes the row indicator codeword.
     * The chain line is the indicator's leading side in scan order; rows are fitted along it as
     * row = scaleX * along + offsetX, rows counted from 1 at their centres.
     */
    private void readIndicator(BarcodeReader reader, EdgeSegment e, boolean start, int[] buf) {
        // An edge keeps the first indicator attached to it, and an edge with no fitted segment
        // gives no positions to trace.
        if (e.getChain() != null || e.getSegment() == null)
            return;
        // in is +1 or -1, so that cross + in * t moves from the edge towards its indicator.
        int dir = e.getDirection(), in = (dir == 90 || dir == 180) == start ? 1 : -1, ns = 0;
        boolean vertical = dir == 90 || dir == 270;
        // m is one module, because the start pattern spans 17 modules and the stop pattern 18. off
        // is the cross distance from the edge line to the chain line: 17 modules for a start edge,
        // 35 for a stop edge.
        double g = e.getGradient(), m = e.getWidth() / (start ? 17.0 : 18.0), off = (start ? 17 : 35) * m;
        // Each sample line runs from 3 modules behind the edge to 20 modules (start) or 3 modules
        // (stop) past the chain line.
        double shift = g * off / (1 + g * g), t1 = -3 * m, t2 = off + (start ? 20 : 3) * m;
        Edge seg = e.getSegment();
        int a0 = (int) (vertical ? seg.getStartY() : seg.getStartX()), a1 = (int) (vertical ? seg.getEndY() : seg.getEndX());
        if (a1 < a0)
            return;
        // Three groups of 30 bins, one group per cluster, vote on the 0..29 part of each indicator
        // codeword read.
        int[] votes = new int[90];
        double[] along = new double[a1 - a0 + 1], row = new double[a1 - a0 + 1];
        for (int a = a0; a <= a1; a++) {
            double cross = g * a + e.getIntercept();
            int[] p = point(dir, cross + in * t1, a - in * g * t1), q = point(dir, cross + in * t2, a - in * g * t2);
            int n = reader.countRunsAlong(p[0], p[1], q[0], q[1], buf, e.getBwBound(), e.getBwBound());
            // Stop-side runs are swapped end for end before decoding: buf[11] trades with buf[18],
            // and so on through buf[14] with buf[15]. n > 19 keeps index 18 among the runs read.
            if (!start)
                for (int i = 0; i < 4 && n > 19; i++) {
                    int t = buf[11 + i];
                    buf[11 + i] = buf[18 - i];
                    buf[18 - i] = t;
                }
            // The indicator's runs start at index 10 on a start line and at 11 on a stop line.
            int v = decode(buf, start ? 10 : 11, n);
            if (v < 0)
                continue;
            // Stop-side clusters are moved on by 2 before voting. The row, counted from 1, is
            // three times the value's thirties part plus the cluster plus 1; e.g. v = 1064 on a
            // start edge votes in group 1, bin 4, and gives row 2 * 3 + 1 + 1 = 8.
            votes[(v / 1000 + (start ? 0 : 2)) % 3 * 30 + v % 1000 % 30]++;
            // shift = g * off / (1 + g^2) moves the sample to the foot of the perpendicular from
            // the edge point on the chain line, so rows are fitted against chain-line positions.
            along[ns] = a - in * shift;
            row[ns++] = v % 1000 / 30 * 3 + v / 1000 + 1;
        }
        int[] info = new int[3];
        for (int k = 0; k < 3; k++) {
            // Each group's winning bin needs at least one vote, or no indicator is attached.
            info[k] = indexOfMax(Arrays.copyOfRange(votes, k * 30, k * 30 + 30));
            if (votes[k * 30 + info[k]] == 0)
                return;
        }
        // rows is group 0 times 3, plus group 1 mod 3, plus 1. Group 1 divided by 3 is the error
        // level, and group 2 plus 1 is the data column count. E.g. winners 3, 5 and 6 give 12
        // rows, level 1 and 7 columns.
        int rows = info[0] * 3 + info[1] % 3 + 1;
        // The second pass drops samples more than a row off the first line; if either pass fails,
        // the edge gets no indicator.
        double[] fit = fit(along, row, ns, rows, null);
        fit = fit == null ? null : fit(along, row, ns, rows, fit);
        if (fit == null)
            return;
        e.setChain(new RowIndicatorInfo(host, e, rows, info[2] + 1, info[1] / 3,
            g, e.getIntercept() + in * off, (int) Math.round(17 * m), fit[0], fit[1], reader));
    }

    /** Least squares row = a * along + b over rows 1..rows, leaving out samples a row off an earlier fit. */
    private static double[] fit(double[] x, double[] y, int n, int rows, double[] prior) {
        double sx = 0, sy = 0, sxx = 0, sxy = 0, c = 0;
        for (int i = 0; i < n; i++) {
            // Samples whose row is beyond the row count are left out; with prior, so are samples
            // more than one row from that line.
            if (y[i] > rows || prior != null && Math.abs(prior[0] * x[i] + prior[1] - y[i]) > 1)
                continue;
            c++;
            sx += x[i];
            sy += y[i];
            sxx += x[i] * x[i];
            sxy += x[i] * y[i];
        }
        // d is zero when every kept sample has the same along position.
        double d = c * sxx - sx * sx;
        // Fewer than three samples give no fit. A zero slope is refused too, because onChain
        // divides by it.
        if (c < 3 || d == 0)
            return null;
        double a = (c * sxy - sx * sy) / d;
        return a == 0 ? null : new double[] {a, (sy - a * sx) / c};
    }

    /** Codeword value plus 1000 * cluster index (0, 1, 2) of the eight runs at i, or -1. */
    private static int decode(int[] runs, int i, int n) {
        // The eight runs must lie wholly inside the n runs read; at = -1 from tryLink fails here.
        if (i < 0 || i + 8 > n)
            return -1;
        int w = 0, sum = 0, key = 0;
        for (int j = 0; j < 8; j++)
            w += runs[i + j];
        // A group narrower than 17 pixels cannot be scaled to modules.
        if (w < 17)
            return -1;
        int[] m = new int[8];
        for (int j = 0; j < 8; j++)
            sum += m[j] = Math.max(1, (runs[i + j] * 34 + w) / (2 * w));
        // Rounding can leave the total off 17, and each pass moves one module towards 17. E.g. at
        // a sum of 18, the element whose rounded width most exceeds its exact width loses a
        // module, but no width drops below 1.
        while (sum != 17) {
            // move one module where the rounding erred most
            int best = -1, dir = sum > 17 ? -1 : 1;
            double err = -1e9;
            for (int j = 0; j < 8; j++) {
                double d = dir * (runs[i + j] * 17.0 / w - m[j]);
                if (d > err && m[j] + dir >= 1) {
                    err = d;
                    best = j;
                }
            }
            m[best] += dir;
            sum += dir;
        }
        for (int j = 0; j < 8; j++)
            key = key * 10 + m[j];
        // Patterns that are not in TABLE give -1, including any with a width above 6.
        Integer v = TABLE.get(key);
        return v == null ? -1 : v;
    }

    /** Point on a chain line at a row position (rows from 1), as {cross, along}. */
    private static double[] onChain(RowIndicatorInfo c, double row) {
        // Inverts row = scaleX * along + offsetX, then places that along position on the chain
        // line cross = slope * along + intercept.
        double along = (row - c.getOffsetX()) / c.getScaleX();
        return new double[] {c.getSlope() * along + c.getIntercept(), along};
    }

    /** Reed-Solomon correction over GF(929) with generator roots 3^1..3^k; false when it fails. */
    static boolean correct(int[] c, int k) {
        // The codewords are polynomial coefficients with c[0] as the highest power. Syndrome j is
        // the polynomial's value at 3^(j+1) mod 929, and all-zero syndromes mean no error.
        int n = c.length, L = 0, m = 1;
        long b = 1;
        int[] s = new int[k], lam = new int[k + 1], old = new int[k + 1];
        boolean clean = true;
        for (int j = 0; j < k; j++) {
            long x = pow(3, j + 1), v = 0;
            for (int i = 0; i < n; i++)
                v = (v * x + c[i]) % 929;
            s[j] = (int) v;
            clean &= v == 0;
        }
        if (clean)
            return true;
        lam[0] = old[0] = 1;
        // lam is the error locator, with lam[i] the coefficient of x^i, and L is its degree. d is
        // the discrepancy at step r, b the last non-zero discrepancy, and m the number of steps
        // since lam was saved into old.
        for (int r = 0; r < k; r++) {
            // Berlekamp-Massey
            long d = s[r];
            for (int i = 1; i <= L; i++)
                d += (long) lam[i] * s[r - i];
            d %= 929;
            if (d == 0) {
                m++;
                continue;
            }
            int[] t = lam.clone();
            // pow(b, 927) is the inverse of b, since 929 is prime and 927 = 929 - 2.
            long f = d * pow(b, 927) % 929;
            for (int i = m; i <= k; i++)
                lam[i] = (int) ((lam[i] + 929 - f * old[i - m] % 929) % 929);
            // The locator's degree grows only when 2L <= r, and the locator before this update
            // then becomes old.
            if (2 * L <= r) {
                L = r + 1 - L;
                old = t;
                b = d;
                m = 1;
            } else
                m++;
        }
        // More than k / 2 errors cannot be located.
        if (2 * L > k)
            return false;
        // omega is lam times the syndromes, cut to degree k - 1; deriv is the formal derivative of
        // lam.
        int[] omega = new int[k], deriv = new int[k];
        for (int i = 0; i < k; i++) {
            for (int j = 0; j <= i; j++)
                omega[i] = (int) ((omega[i] + (long) lam[j] * s[i - j]) % 929);
            deriv[i] = (int) ((long) (i + 1) * lam[i + 1] % 929);
        }
        int found = 0;
        // Position i stands for power n - 1 - i, and lam vanishes at the inverse of 3^(n-1-i) when
        // that position is wrong. The value -omega(x) / lam'(x) is then subtracted mod 929.
        for (int i = 0; i < n; i++) {
            long x = pow(pow(3, n - 1 - i), 927);
            if (eval(lam, x) != 0)
                continue;
            found++;
            long e = (929 - eval(omega, x)) * pow(eval(deriv, x), 927) % 929;
            c[i] = (int) ((c[i] + 929 - e) % 929);
        }
        // Correction fails unless exactly L roots were found, one per located error.
        return found == L;
    }

    /**
     * Horner evaluation mod 929 with poly[i] as the coefficient of x^i, the reverse of the
     * codeword order used for the syndromes.
     */
    private static long eval(int[] poly, long x) {
        long v = 0;
        for (int i = poly.length - 1; i >= 0; i--)
            v = (v * x + poly[i]) % 929;
        return v;
    }

    /**
     * Square-and-multiply mod 929, halving e on each step.
     */
    private static long pow(long a, int e) {
        long r = 1;
        for (a %= 929; e > 0; e >>= 1, a = a * a % 929)
            if ((e & 1) != 0)
                r = r * a % 929;
        return r;
    }

    /** Text, byte and numeric compaction of the data codewords 1..len-1. */
    static String decodeData(int[] cw, int len) {
        StringBuilder sb = new StringBuilder();
        // mode is the latch codeword (900 text, 901 or 924 byte, 902 numeric) and starts as text.
        // sub indexes SUB, and shift is a sub-mode for one value only, -1 when none is set.
        int mode = 900, sub = 0, shift = -1;
        // Codeword 0 gives the length, so data starts at 1.
        for (int i = 1; i < len;) {
            int c = cw[i++];
            if (c >= 900) {
                // 913 takes the next codeword as one character value; as the last codeword it
                // falls through and ends decoding.
                if (c == 913 && i < len) {
                    sb.append((char) cw[i++]);
                    continue;
                }
                // Any other codeword of 900 or more ends decoding and keeps the text decoded so
                // far.
                if (c != 900 && c != 901 && c != 902 && c != 924)
                    break;
                mode = c;
                sub = 0;
                shift = -1;
            } else if (mode == 900) {
                // A text codeword holds two values 0..29, c / 30 first; e.g. 63 gives 2 and 3,
                // which is CD in the alpha sub-mode.
                for (int h = 0; h < 2; h++) {
                    int cur = shift >= 0 ? shift : sub;
                    char ch = SUB[cur].charAt(h == 0 ? c / 30 : c % 30);
                    // A shift lasts one value, so it is cleared before this value can set a new
                    // one.
                    shift = -1;
                    // Values 1 and 2 latch lower and mixed. 3 shifts to punctuation and 4 to alpha
                    // for one value. 5 latches punctuation and 6 latches alpha.
                    if (ch > 6)
                        sb.append(ch);
                    else if (ch == 3 || ch == 4)
                        shift = ch == 3 ? 3 : 0;
                    else
                        sub = ch == 6 ? 0 : ch == 5 ? 3 : ch;
                }
            } else if (mode == 902) {
                // Up to 15 codewords form one base-900 number, and the first decimal digit is
                // dropped; e.g. a lone 123 gives 23.
                BigInteger v = BigInteger.valueOf(c);
                for (int g = 1; g < 15 && i < len && cw[i] < 900; g++)
                    v = v.multiply(BigInteger.valueOf(900)).add(BigInteger.valueOf(cw[i++]));
                sb.append(v.toString().substring(1));
            } else {
                int run = 0;
                // run counts the codewords below 900, starting with the current one.
                while (i - 1 + run < len && cw[i - 1 + run] < 900)
                    run++;
                // A short run goes one codeword per character: under 6 codewords in mode 901,
                // under 5 in mode 924. E.g. in 901 a run of 7 packs five codewords into six bytes,
                // then emits the last two singly.
                if (run < (mode == 924 ? 5 : 6)) {
                    sb.append((char) c);
                    continue;
                }
                // Five codewords read as a base-900 number give six bytes, highest byte first.
                long v = c;
                for (int j = 0; j < 4; j++)
                    v = v * 900 + cw[i++];
                for (int j = 5; j >= 0; j--)
                    sb.append((char) (v >> 8 * j & 255));
            }
        }
        return sb.toString();
    }

    @Override
    int getSymbology() {
        return BarCode.PDF417;
    }

    @Override
    boolean allowsWholeReadingVote() {
        return true;
    }

    @Override
    int symbolCount(int runCount) {
        return -1;
    }

    @Override
    double getStartEdgeGap() {
        return 0;
    }

    @Override
    double getEndEdgeGap() {
        return 0;
    }

    /** Start patterns open start edges, stop patterns stop edges; returns the narrowest width found. */
    @Override
    int scanLine(int x, int y, int length, int[] runs, int direction, int threshold, int level) {
        // Stays Integer.MAX_VALUE when no pattern is found on the line.
        int best = Integer.MAX_VALUE;
        // Patterns are tried from odd run indices, and i + 9 < length keeps the nine stop runs in
        // range.
        for (int i = 1; i + 9 < length; i += 2) {
            boolean start = matches(runs, i, START, 17);
            if (start || matches(runs, i, STOP, 18)) {
                EdgeSegment e = obtainRegion(x, y, runs, i, start ? 8 : 9, direction, 0, start, threshold, level);
                best = Math.min(best, e.getWidth());
            }
        }
        return best;
    }

    private static boolean matches(int[] runs, int i, int[] pattern, int modules) {
        int w = 0;
        for (int j = 0; j < pattern.length; j++)
            w += runs[i + j];
        // Each run may stray from its share of the total by (4 + width) / 8 modules: 0.625 for a
        // one-module run and 1.5 for the 8-module start bar. The group also needs at least one
        // pixel per module.
        for (int j = 0; j < pattern.length; j++)
            if (Math.abs(runs[i + j] * modules - pattern[j] * w) * 8 > w * (4 + pattern[j]))
                return false;
        return w >= modules;
    }

    /**
     * Reads every row between the two edges' indicators (three lines a row, the first good read
     * of each codeword kept), corrects the codewords and decodes them. A self-linked start edge
     * reads as far as its own indicator's column count reaches.
     */
    @Override
    boolean tryLink(int runCount, int[] buf, EdgeSegment startEdge, EdgeSegment stopEdge, ArrayList rowSums, HashMap rowCounts) {
        // b is null for a self-linked edge or a stop edge with no indicator; the far side then
        // comes from the start indicator's column count.
        RowIndicatorInfo a = startEdge.getChain(), b = stopEdge == startEdge ? null : stopEdge.getChain();
        if (a == null)
            return false;
        BarcodeReader reader = a.getReader();
        int dir = startEdge.getDirection(), rows = a.getRows(), cols = a.getDataColumns(), in = dir == 90 || dir == 180 ? 1 : -1;
        // cw holds rows * cols codewords in row order, -1 until read; pos holds the offset at
        // which each run begins.
        int[] cw = new int[rows * cols], pos = new int[buf.length + 1];
        Arrays.fill(cw, -1);
        // Three lines per row, at 0.3 rows above, on and below the row's centre; e.g. r = 4 reads
        // row 2 at 2.0, and r = 5 reads it at 2.3.
        for (int r = 0; r < rows * 3; r++) {
            double[] p = onChain(a, r / 3 + 1 + (r % 3 - 1) * 0.3), q;
            if (b != null)
                q = onChain(b, r / 3 + 1 + (r % 3 - 1) * 0.3);
            else {
                // With no stop indicator, the far end is placed using cols + 1 start-edge widths
                // and the slope.
                double g = a.getSlope(), t = (cols + 1) * startEdge.getWidth() / (1 + g * g);
                q = new double[] {p[0] + in * t, p[1] - in * g * t};
            }
            // u and v are one module step, splitting the p..q span into (cols + 1) * 17 modules.
            // The sample line starts 20 modules before p and ends 38 modules past q.
            double u = (q[0] - p[0]) / (cols + 1) / 17, v = (q[1] - p[1]) / (cols + 1) / 17;
            int[] p0 = point(dir, p[0] - 20 * u, p[1] - 20 * v), q0 = point(dir, q[0] + 38 * u, q[1] + 38 * v);
            int n = reader.countRunsAlong(p0[0], p0[1], q0[0], q0[1], buf, startEdge.getBwBound(), startEdge.getBwBound());
            // step is pixels per module on the sampled line, whose 58 + (cols + 1) * 17 modules
            // include the 20 + 38 margin.
            double step = (Math.abs(q0[0] - p0[0]) + Math.abs(q0[1] - p0[1]) + 1) / (58.0 + (cols + 1) * 17);
            for (int i = 0; i < n; i++)
                pos[i + 1] = pos[i] + buf[i];
            for (int j = 1; j <= cols; j++) {
                if (cw[r / 3 * cols + j - 1] >= 0)
                    continue;
                // Data column j starts 17j modules past p, which is 20 modules into the line. The
                // nearest run start at an even index within 4 modules is used.
                double expect = (20 + 17 * j) * step;
                int at = -1;
                for (int i = 0; i < n; i += 2)
                    if (Math.abs(pos[i] - expect) < 4 * step && (at < 0 || Math.abs(pos[i] - expect) < Math.abs(pos[at] - expect)))
                        at = i;
                int c = decode(buf, at, n);
                // A codeword counts only if its cluster matches its row: rows 1, 4, 7 and so on
                // need cluster 0.
                if (c >= 0 && c / 1000 == r / 3 % 3)
                    cw[r / 3 * cols + j - 1] = c % 1000;
            }
        }
        // Error level e gives 2^(e+1) correction codewords; e.g. level 2 gives 8.
        int k = 2 << a.getErrorLevel();
        // Unread codewords enter correction as 0 and must be corrected as errors.
        for (int i = 0; i < cw.length; i++)
            cw[i] = Math.max(cw[i], 0);
        // cw[0] is the data codeword count, itself included, and must lie in 1..cw.length - k.
        if (!correct(cw, k) || cw[0] < 1 || cw[0] > cw.length - k)
            return false;
        String text = decodeData(cw, cw[0]);
        if (text.isEmpty())
            return false;
        ArrayList symbols = new ArrayList();
        // Each decoded character becomes one symbol value of the reading.
        for (int i = 0; i < text.length(); i++)
            symbols.add(Integer.valueOf(text.charAt(i)));
        getOrCreateSeq(symbols, -1, 0, startEdge, stopEdge);
        return true;
    }

    @Override
    String decodeText(String msg) {
        return msg;
    }
}
