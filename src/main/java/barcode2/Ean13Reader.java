/*
 * Reads a six-digit code from the run widths along a scan line and expands it to twelve digits.
 * scanLine slides two windows across the line buffer: a seven-element start window (start guard
 * plus first digit, 10 modules) and a ten-element end window (last digit plus end guard, 13
 * modules). It reports matching windows through obtainRegion. tryLink decodes a run from its first
 * element into six digit codes, whose odd/even choice also carries the leading and check digits.
 * decodeText expands those codes and keeps the result only when the check digit agrees. Every
 * width match goes through matchPattern and the lookup tables filled once in the static block.
 */
package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

class Ean13Reader extends SegmentBuilder {


    private static final boolean DEBUG_ENABLED = false;

    /* leftmost 10 patterns, nos 0-9 */
    private static final long[] ODD_PATTERNS_4 = { 3211L, /* 0 */
                                                   2221L, /* 1 */
                                                   2122L, /* 2 */
                                                   1411L, /* 3 */
                                                   1132L, /* 4 */
                                                   1231L, /* 5 */
                                                   1114L, /* 6 */
                                                   1312L, /* 7 */
                                                   1213L, /* 8 */
                                                   3112L  /* 9 */ };
    /* second 10 patterns, nos 0'-9' */
    private static final long[] EVEN_PATTERNS_4 = { 1123L, /* 0' */
                                                    1222L, /* 1' */
                                                    2212L, /* 2' */
                                                    1141L, /* 3' */
                                                    2311L, /* 4' */
                                                    1321L, /* 5' */
                                                    4111L, /* 6' */
                                                    2131L, /* 7' */
                                                    3121L, /* 8' */
                                                    2113L  /* 9' */ };
    /* third 10 patterns, nos 0-9 */
    private static final long[] ODD_PATTERNS_7 = { 1113211L, /* 0 */
                                                   1112221L, /* 1 */
                                                   1112122L, /* 2 */
                                                   1111411L, /* 3 */
                                                   1111132L, /* 4 */
                                                   1111231L, /* 5 */
                                                   1111114L, /* 6 */
                                                   1111312L, /* 7 */
                                                   1111213L, /* 8 */
                                                   1113112L  /* 9 */ };
    /**
     * The odd table with six 1s appended for the end guard, giving thirteen modules over ten
     * elements; values such as 3211111111 exceed the int range, which is why patterns are longs.
     */
    private static final long[] ODD_PATTERNS_10 = { 3211111111L, /* 0 */
                                                    2221111111L, /* 1 */
                                                    2122111111L, /* 2 */
                                                    1411111111L, /* 3 */
                                                    1132111111L, /* 4 */
                                                    1231111111L, /* 5 */
                                                    1114111111L, /* 6 */
                                                    1312111111L, /* 7 */
                                                    1213111111L, /* 8 */
                                                    3112111111L  /* 9 */ };
    /**
     * The start-guard prefix on the even digits, codes 30-39.
     */
    private static final long[] EVEN_PATTERNS_7 = { 1111123L, /* 0' */
                                                    1111222L, /* 1' */
                                                    1112212L, /* 2' */
                                                    1111141L, /* 3' */
                                                    1112311L, /* 4' */
                                                    1111321L, /* 5' */
                                                    1114111L, /* 6' */
                                                    1112131L, /* 7' */
                                                    1113121L, /* 8' */
                                                    1112113L  /* 9' */ };
    /**
     * The end-guard suffix on the even digits, codes 50-59.
     */
    private static final long[] EVEN_PATTERNS_10 = { 1123111111L, /* 0' */
                                                     1222111111L, /* 1' */
                                                     2212111111L, /* 2' */
                                                     1141111111L, /* 3' */
                                                     2311111111L, /* 4' */
                                                     1321111111L, /* 5' */
                                                     4111111111L, /* 6' */
                                                     2131111111L, /* 7' */
                                                     3121111111L, /* 8' */
                                                     2113111111L  /* 9' */ };

    /**
     * The odd/even sequence of the six digits for each check digit 0-9 when the leading digit is
     * 0; E marks a digit from an even table.
     */
    private static final String[] PARITY_EVEN = { "EEEOOO", "EEOEOO", "EEOOEO", "EEOOOE", "EOEEOO",
                                                  "EOOEEO", "EOOOEE", "EOEOEO", "EOEOOE", "EOOEOE" };
    /**
     * Each string is the PARITY_EVEN entry at the same index with O and E swapped; these map to
     * codes 10-19, so the leading digit is 1.
     */
    private static final String[] PARITY_ODD = { "OOOEEE", "OOEOEE", "OOEEOE", "OOEEEO", "OEOOEE",
                                                 "OEEOOE", "OEEEOO", "OEOEOE", "OEOEEO", "OEEOEO" };

    /* patterns to digit codes (order: odd4, even4, odd7, even7, odd10, even10) */
    private static HashMap PATTERN_TO_DIGIT = null;
    /**
     * Maps a six-letter O/E string to leading digit times ten plus check digit; "OOEOEE" gives 11,
     * meaning leading 1 and check 1.
     */
    private static HashMap PARITY_TO_DIGIT = null;

    static {
        PATTERN_TO_DIGIT = new HashMap();
        PARITY_TO_DIGIT = new HashMap();
        // Codes are table offset plus digit: odd4 0-9, even4 10-19, odd7 20-29, even7 30-39, odd10
        // 40-49, even10 50-59. Callers pick a table by the code range they pass to matchPattern.
        for (int i = 0; i < 10; i++) PATTERN_TO_DIGIT.put(new Long(ODD_PATTERNS_4[i]), new Integer(i));
        for (int i = 0; i < 10; i++) PATTERN_TO_DIGIT.put(new Long(EVEN_PATTERNS_4[i]), new Integer(i+10));
        for (int i = 0; i < 10; i++) PATTERN_TO_DIGIT.put(new Long(ODD_PATTERNS_7[i]), new Integer(i+20));
        for (int i = 0; i < 10; i++) PATTERN_TO_DIGIT.put(new Long(EVEN_PATTERNS_7[i]), new Integer(i+30));
        for (int i = 0; i < 10; i++) PATTERN_TO_DIGIT.put(new Long(ODD_PATTERNS_10[i]), new Integer(i+40));
        for (int i = 0; i < 10; i++) PATTERN_TO_DIGIT.put(new Long(EVEN_PATTERNS_10[i]), new Integer(i+50));
        for (int i = 0; i < 10; i++) PARITY_TO_DIGIT.put(PARITY_EVEN[i], new Integer(i));
        for (int i = 0; i < 10; i++) PARITY_TO_DIGIT.put(PARITY_ODD[i], new Integer(i+10));
    }



    /**
     * Divisor for the quiet-zone tests in scanLine; larger values accept narrower quiet zones, and
     * zero throws ArithmeticException once a quiet-zone test divides by it.
     */
    private int quietZoneMode;


    Ean13Reader(DebugOverlay debugOverlay, int threadCount, int quietZoneMode) {
        super(debugOverlay, threadCount);
        this.quietZoneMode = quietZoneMode;
    }


    @Override
    int getSymbology() {
        return BarCode.UPCE;
    }
    
    @Override
    int symbolCount(int runCount) {
        // Matches tryLink's layout of 7 + 4×4 + 10 elements; every other run length is rejected.
        if (runCount == 33) return 33;
        return -1;
    }
    
    @Override
    boolean allowsWholeReadingVote() { return true; }

    @Override
    double getStartEdgeGap() { return 5.1; }
    @Override
    double getEndEdgeGap() { return 3.923076923076923; }


    @Override
    final int scanLine(int x, int y, int length, int[] lineBuffer, int direction, int threshold, int threadIndex) {
        int barI = 0;
        // The first window starts at element 1 or 3, depending on whether element 0 is zero;
        // windows advance by two, so they always begin on an odd index.
        if (lineBuffer[0] == 0) barI = 3;
        else barI = 1;

        int totalWidth = lineBuffer[barI];
        for (int i = 1; i < 7; i++) totalWidth += lineBuffer[barI+i];
        
        // Stays Integer.MAX_VALUE when no window matches; otherwise it becomes the smallest
        // seven-element totalWidth among the matches.
        int minLength = Integer.MAX_VALUE;
        int endWidth = 0;
        while (true) {
            if (barI+7 > length) break;

            // Sets endWidth from the buffer only when barI is 3; starting at 1 leaves it at zero,
            // so the end-symbol test fails.
            if (barI == 3) {
                endWidth = 0;
                for (int i = -3; i < 7; i++) endWidth += lineBuffer[barI+i];
            }
            
            // A seven-element window is 10 modules, so digitWidth is about one 7-module digit;
            // for 100 units it is 70.
            int digitWidth = totalWidth * 7 / 10;
            // Ten end-window elements cover 13 modules, so this is again about one 7-module digit:
            // 130 units give 70.
            int endDigitWidth = endWidth * 7 / 13;
            
            // Start candidate: a quiet zone on the left wider than the digit width divided by
            // the quiet zone mode, and a next element narrower than a whole digit.
            if ((barI == 1 || lineBuffer[barI-1] > digitWidth / quietZoneMode)
                && lineBuffer[barI+7] < digitWidth) {
                // The range 20-39 limits the match to the two guard-prefixed seven-element tables.
                int result = matchPattern(lineBuffer, barI, 7, 10, 20, 39);
                if (result >= 0) {
                    // true marks a start edge whose window begins at barI.
                    obtainRegion(x, y, lineBuffer, barI, 7, direction, result, true, threshold, threadIndex);
                    if (totalWidth < minLength) minLength = totalWidth;
                }
            }
            else if (barI > 3 && barI+7 <= length && lineBuffer[barI-4] < endDigitWidth
                     && (barI+7 == length-1 || lineBuffer[barI+7] > endDigitWidth / quietZoneMode)) {
                // End candidate: the element before the ten-element window (barI-4) is narrower
                // than a digit. The window must also either end at the last element or be followed
                // by a quiet zone wider than endDigitWidth / quietZoneMode. The window itself
                // starts three elements back, at barI-3.
                int result = matchPattern(lineBuffer, barI-3, 10, 13, 40, 59);
                if (result >= 0) {
                    // false marks an end edge; minLength still records the seven-element
                    // totalWidth, not endWidth.
                    obtainRegion(x, y, lineBuffer, barI-3, 10, direction, result, false, threshold, threadIndex);
                    if (totalWidth < minLength) minLength = totalWidth;
                }
            } 

            // Both windows move two elements per pass; the guards keep endWidth from reading before
            // index 0.
            totalWidth -= lineBuffer[barI]+lineBuffer[barI+1];
            // Once the pass at barI 3 has filled endWidth with elements 0-9, each step drops the
            // two oldest and adds two new ones. At barI 5 the window is therefore elements 2-11,
            // still barI-3 to barI+6.
            if (barI >= 3) endWidth -= lineBuffer[barI-3]+lineBuffer[barI-2];
            barI += 2;
            // After the move, elements barI+5 and barI+6 complete the seven-element window
            // barI..barI+6 again.
            totalWidth += lineBuffer[barI+5]+lineBuffer[barI+6];
            if (barI >= 5) endWidth += lineBuffer[barI+5]+lineBuffer[barI+6];
        }
        return minLength;
    }


    @Override
    boolean tryLink(int runCount, int[] lineBuffer, EdgeSegment startEdge,
                    EdgeSegment endEdge, ArrayList rowSums, HashMap rowCounts) {
        int barI = 0;
        int digitI = 0;

        // Reads from element 0: a 7-element start window, four 4-element digits and a 10-element
        // end window. barI goes 0, 7, 11, 15, 19, 23, so the last window covers elements 23-32,
        // all 33 of the run.
        ArrayList digits = new ArrayList();
        while (true) {
            int code = 0;
            if (digitI == 0) {
                code = matchPattern(lineBuffer, barI, 7, 10, 20, 39);
                // Rejects -1 and any code outside the guard-prefixed tables. Subtracting 20 turns
                // the code into a 0-19 value with the same odd/even meaning as the four-element
                // codes.
                if (code < 20 || code >= 40) break;
                barI += 7;
                digitI = 1;
                digits.clear();
                digits.add(new Integer(code-20));
            }
            else if (digitI > 0 && digitI < 5) {
                // Four-element digits may be odd or even, codes 0-19; 10 and more marks even
                // parity, which decodeText reads.
                code = matchPattern(lineBuffer, barI, 4, 7, 0, 19);
                if (code < 0 || code >= 20) break;
                barI += 4;
                digitI++;
                digits.add(new Integer(code));
            }
            else if (digitI == 5) {
                // Only the end-guard tables qualify, codes 40-59; subtracting 40 again gives a
                // 0-19 value.
                code = matchPattern(lineBuffer, barI, 10, 13, 40, 59);
                if (code < 40) break;
                digits.add(new Integer(code-40));
                // Six codes have been collected at this point; they are stored through
                // getOrCreateSeq and the run counts as linked.
                getOrCreateSeq(digits, 11, -1, startEdge, endEdge);
                return true;
            }
            else break;
        }
        // Reached as soon as any window fails to match, so a partly read run yields nothing.
        return false;
    }


    /**
     * Weights the first eleven digits 3 at even indices and 1 at odd ones, then compares index 11
     * with the amount needed to reach the next multiple of ten. For "012345000065": 3×12 + 9 = 45,
     * so the check digit must be 5.
     */
    private boolean isValidChecksum(String seq) {
        int sum1 = 0;
        int sum2 = 0;
        for (int i = 0; i <= 10; i++) {
            int digit = seq.charAt(i)-'0';
            if ((i % 2) == 0) sum1 += digit;
            else sum2 += digit;
        }
        int checksum = sum1*3+sum2; 
        // A sum already divisible by ten needs check digit 0, not 10.
        checksum = (checksum % 10) == 0 ? 0 : (10 - (checksum % 10));
        return seq.charAt(11) == '0'+checksum;
    }


    /**
     * Rounds each width to whole modules against symWidth/modules, carrying the rounding error on
     * to the next element. When a lookup gives no code in [minCode, maxCode], it retries with the
     * element of largest error forced up, then both again from right to left.
     */
    protected final int matchPattern(int[] lineBuffer, int start,
                                     int count, int modules, int minCode, int maxCode) {
        // Scaling by modules before dividing by the window total turns widths into modules with
        // integer arithmetic. Widths 10,10,10,30,20,10,10 (total 100, 10 modules) scale to
        // 100,100,100,300,200,100,100, giving 1,1,1,3,2,1,1, pattern 1113211 and code 20.
        int symWidth = 0;
        int[] scaled = new int[count];
        for (int i = 0; i < count; i++) {
            scaled[i] = lineBuffer[start+i] * modules;
            symWidth += lineBuffer[start+i];
        }

        int[] widths = new int[count];
        int[] residue = new int[count];
        for (int i = 0; i < count; i++) {
            widths[i] = scaled[i];
        }
        for (int i = 0; i < count; i++) {
            int width = widths[i] / symWidth;
            int rest = widths[i] % symWidth;
            // A zero result is raised to one module, since no element can be narrower; rounding up
            // leaves a negative rest, which shrinks the next element.
            if (width == 0 || rest > symWidth / 2) {
                width++;
                rest -= symWidth;
            }
            residue[i] = rest;
            // Carrying each rest into the next element stops rounding errors from adding up along
            // the window.
            if (i < count-1) widths[i+1] += residue[i];
            widths[i] = width;
        }
        long pattern = 0;
        long base = 1;
        for (int i = 0; i < count; i++) {
            // widths[0] ends up as the most significant decimal digit, the same order the tables
            // use.
            pattern += widths[count-i-1] * base;
            base *= 10;
        }
        Object digit = PATTERN_TO_DIGIT.get(new Long(pattern));
        int code = -1;
        if (digit != null) code = ((Integer)digit).intValue();
        // A code from another table counts as no match, so a plain digit can never satisfy the
        // start or end test.
        if (code >= minCode && code <= maxCode) return code;

        // Picks the element with the largest rounding error among indices 0 to count-2; the last
        // element is never chosen.
        int worst = 0;
        int max = Math.abs(residue[0]);
        for (int i = 1; i < count-1; i++) {
            if (Math.abs(residue[i])> max) {
                max = Math.abs(residue[i]);
                worst = i;
            }
        }
        for (int i = 0; i < count; i++) {
            widths[i] = scaled[i];
        }
        for (int i = 0; i < count; i++) {
            int width = widths[i] / symWidth;
            int rest = widths[i] % symWidth;
            if (width == 0) {
                width++;
                rest -= symWidth;
            }
            else if (i == worst) {
                // At the worst element the rounding is reversed: a rest at or below half now
                // rounds up, and a rest above half falls through and rounds down.
                if (rest <= symWidth / 2) {
                    width++;
                    rest -= symWidth;
                }
            }
            else if (rest > symWidth / 2) {
                width++;
                rest -= symWidth;
            }
            // This pass carries rests but leaves residue as it was; the right-to-left pass below
            // recomputes it.
            if (i < count-1) widths[i+1] += rest;
            widths[i] = width;
        }
        base = 1;
        pattern = 0;
        for (int i = 0; i < count; i++) {
            pattern += widths[count-i-1] * base;
            base *= 10;
        }
        digit = PATTERN_TO_DIGIT.get(new Long(pattern));
        code = -1;
        if (digit != null) code = ((Integer)digit).intValue();
        if (code >= minCode && code <= maxCode) return code;

        for (int i = 0; i < count; i++) {
            widths[i] = scaled[i];
        }
        // Same rounding run from the last element back, carrying each rest leftwards, so the error
        // collects on the first elements instead of the last.
        for (int i = count-1; i >= 0; i--) {
            int width = widths[i] / symWidth;
            int rest = widths[i] % symWidth;
            if (width == 0 || rest > symWidth / 2) {
                width++;
                rest -= symWidth;
            }
            residue[i] = rest;
            if (i > 0) widths[i-1] += residue[i];
            widths[i] = width;
        }
        base = 1;
        pattern = 0;
        for (int i = 0; i < count; i++) {
            pattern += widths[count-i-1] * base;
            base *= 10;
        }
        digit = PATTERN_TO_DIGIT.get(new Long(pattern));
        code = -1;
        if (digit != null) code = ((Integer)digit).intValue();
        if (code >= minCode && code <= maxCode) return code;

        // Here the worst element is chosen among indices count-1 down to 1, so index 0 is never
        // chosen.
        worst = count-1;
        max = Math.abs(residue[count-1]);
        for (int i = count-1; i > 0; i--) {
            if (Math.abs(residue[i])> max) {
                max = Math.abs(residue[i]);
                worst = i;
            }
        }
        for (int i = 0; i < count; i++) {
            widths[i] = scaled[i];
        }
        for (int i = count-1; i >= 0; i--) {
            int width = widths[i] / symWidth;
            int rest = widths[i] % symWidth;
            if (width == 0) {
                width++;
                rest -= symWidth;
            }
            else if (i == worst) {
                if (rest <= symWidth / 2) {
                    width++;
                    rest -= symWidth;
                }
            }
            else if (rest > symWidth / 2) {
                width++;
                rest -= symWidth;
            }
            if (i > 0) widths[i-1] += rest;
            widths[i] = width;
        }
        base = 1;
        pattern = 0;
        for (int i = 0; i < count; i++) {
            pattern += widths[count-i-1] * base;
            base *= 10;
        }
        digit = PATTERN_TO_DIGIT.get(new Long(pattern));
        code = -1;
        if (digit != null) code = ((Integer)digit).intValue();
        if (code >= minCode && code <= maxCode) return code;
        
        // None of the four roundings gave a code in range.
        return -1;
    }


    /**
     * Each of the first six characters carries a 0-19 code as its char value, not as a digit
     * character; values of 10 or more mark an even-table digit and are reduced to 0-9.
     */
    @Override
    String decodeText(String digits) {
        StringBuffer left = new StringBuffer();
        StringBuffer parity = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            int c = digits.charAt(i);
            if (c >= 10) {
                c -= 10;
                parity.append('E');
            }
            else parity.append('O');
            left.append(c);
        }
        // The O/E string selects leading and check digit: "EEEOOO" maps to 0, giving leading 0 and
        // check 0. A string found in neither table returns null.
        Object codeObj = PARITY_TO_DIGIT.get(new String(parity));
        if (codeObj == null) return null;
        
        int code = ((Integer)codeObj).intValue();
        /* Expand the six digits to twelve; the last digit decides where the zeros go */
        StringBuffer outBuf = new StringBuffer();
        // Output is leading digit, first two digits, then zeros placed according to the sixth
        // digit, then check digit: twelve characters in every branch. Digits 123456 with leading 0
        // and check 5 take the last branch and give "012345000065".
        outBuf.append(code/10);
        outBuf.append(left.charAt(0));
        outBuf.append(left.charAt(1));
        char p4 = left.charAt(5);
        // A sixth digit of 0-2 becomes the third digit before the zeros: 123450 expands to 12, 0,
        // 0000, 345.
        if (p4 == '0' || p4 == '1' || p4 == '2') {
            outBuf.append(p4);
            outBuf.append("0000");
            outBuf.append(left.charAt(2));
            outBuf.append(left.charAt(3));
            outBuf.append(left.charAt(4));
        }
        else if (p4 == '3') {
            outBuf.append(left.charAt(2));
            outBuf.append("00000");
            outBuf.append(left.charAt(3));
            outBuf.append(left.charAt(4));
        }
        else if (p4 == '4') {
            outBuf.append(left.charAt(2));
            outBuf.append(left.charAt(3));
            outBuf.append("00000");
            outBuf.append(left.charAt(4));
        }
        else {
            outBuf.append(left.charAt(2));
            outBuf.append(left.charAt(3));
            outBuf.append(left.charAt(4));
            outBuf.append("0000");
            outBuf.append(p4);
        }
        outBuf.append(code%10);
        String seq = new String(outBuf);

        // The expanded string is returned only when its check digit agrees; otherwise the result
        // is null, as for an unknown O/E string.
        if (isValidChecksum(seq)) return seq;
        return null;
    }
    
}
