/*
 * Decodes a symbol of eight nine-element characters, each with three wide elements, into a
 * nine-digit number prefixed with "A". scanLine slides a nine-element window along the line and
 * reports windows that match the delimiter pattern beside a quiet zone as start or end edges.
 * tryLink checks that a 79-element run splits into evenly sized characters with narrow gaps, with
 * a delimiter at both ends, and collects the codes. decodeText reads the middle codes as base-32
 * digits and keeps the number only when its check digit agrees.
 */
package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

class NineBarReader extends SegmentBuilder {


    private static final boolean DEBUG_ENABLED = false;

    /**
     * Index in PATTERNS of the delimiter that must open and close a symbol.
     */
    private static final int MATCH_CODE = 32;

    /**
     * Nine elements per character plus one gap element before the next; windows therefore use
     * SYMBOL_BARS-1.
     */
    private static final int SYMBOL_BARS = 10;
    /**
     * Each entry gives nine element widths as digits, 1 narrow and 2 wide, with the first element
     * leading; every entry has exactly three 2s, and the list index is the decoded value.
     */
    private static final int[] PATTERNS = { 111221211,
                                            211211112,
                                            112211112,
                                            212211111,
                                            111221112,
                                            211221111,
                                            112221111,
                                            111211212,
                                            211211211,
                                            112211211,
                                            112112112,
                                            212112111,
                                            111122112,
                                            112122111,
                                            111112212,
                                            211112211,
                                            111122211,
                                            211111122,
                                            112111122,
                                            212111121,
                                            111121122,
                                            112121121,
                                            111111222,
                                            211111221,
                                            112111221,
                                            111121221,
                                            221111112,
                                            122111112,
                                            222111111,
                                            121121112,
                                            221121111,
                                            122121111,
                                            121121211 };
    private static HashMap PATTERN_TO_INDEX = null;

    static {
        PATTERN_TO_INDEX = new HashMap();
        for (int i = 0; i < PATTERNS.length; i++) {
            PATTERN_TO_INDEX.put(new Integer(PATTERNS[i]), new Integer(i));
        }
    }


    /**
     * Sets quietDivisor; zero makes that divisor zero and throws ArithmeticException in scanLine.
     */
    private int quietZoneMode;


    NineBarReader(DebugOverlay debugOverlay, int threadCount, int quietZoneMode) {
        super(debugOverlay, threadCount);
        this.quietZoneMode = quietZoneMode;
    }


    @Override
    int getSymbology() {
        return BarCode.CODE32;
    }
    
    @Override
    int symbolCount(int runCount) {
        // Eight characters of nine elements with seven gaps between them: 8×9 + 7 = 79.
        if (runCount == 79) return 8;
        return -1;
    }
    
    @Override
    boolean allowsWholeReadingVote() { return true; }

    @Override
    double getStartEdgeGap() { return 8.0; }
    @Override
    double getEndEdgeGap() { return 8.0; }


    @Override
    final int scanLine(int x, int y, int length, int[] lineBuffer, int direction, int threshold, int threadIndex) {
        int barI = 0;
        if (lineBuffer[0] == 0) barI = 3;
        else barI = 1;

        // A quiet zone beside a symbol must be wider than a quarter of the symbol width divided by
        // the quiet zone mode.
        int quietDivisor = 4 * quietZoneMode;

        int totalWidth = lineBuffer[barI];
        for (int i = 1; i < SYMBOL_BARS-1; i++) totalWidth += lineBuffer[barI+i];

        int minLength = Integer.MAX_VALUE;
        
        int[] elements = new int[SYMBOL_BARS-1];
        int[] widest = new int[4];
        while (true) {
            if (barI+SYMBOL_BARS-1 > length) break;

            // Start edge: a quiet zone before the window and a gap after it narrower than half the
            // window. For a 120-unit window and quietZoneMode 1, the quiet zone must exceed 30 and
            // the gap must stay under 60.
            if ((barI == 1 || lineBuffer[barI-1] > totalWidth / quietDivisor)
                && lineBuffer[barI+SYMBOL_BARS-1] < totalWidth / 2) {
                int result = matchPattern(lineBuffer, barI, SYMBOL_BARS-1, 12, elements, widest);
                if (result == MATCH_CODE) {
                    obtainRegion(x, y, lineBuffer, barI, SYMBOL_BARS-1, direction, result, true, threshold, threadIndex);
                    if (totalWidth < minLength) minLength = totalWidth;
                }
            }
            else if (lineBuffer[barI-1] < totalWidth / 2
                     && (barI+SYMBOL_BARS-1 == length-1 || lineBuffer[barI+SYMBOL_BARS-1] > totalWidth / quietDivisor)) {
                // End edge: the mirror test, with a narrow gap before the window and either the
                // last element or a quiet zone after it; both edges accept only the delimiter
                // pattern.
                int result = matchPattern(lineBuffer, barI, SYMBOL_BARS-1, 12, elements, widest);
                if (result == MATCH_CODE) {
                    obtainRegion(x, y, lineBuffer, barI, SYMBOL_BARS-1, direction, result, false, threshold, threadIndex);
                    if (totalWidth < minLength) minLength = totalWidth;
                }
            } 

            totalWidth -= lineBuffer[barI]+lineBuffer[barI+1];
            barI += 2;
            // After moving two, elements barI+7 and barI+8 complete the nine-element window
            // barI..barI+8 again.
            totalWidth += lineBuffer[barI+SYMBOL_BARS-3]+lineBuffer[barI+SYMBOL_BARS-2];
        }
        return minLength;
    }


    @Override
    boolean tryLink(int runCount, int[] lineBuffer, EdgeSegment startEdge,
                    EdgeSegment endEdge, ArrayList rowSums, HashMap rowCounts) {
        int barI = 0;
        int digitI = 0;
        // Gives 8 for the only accepted runCount, 79; any other value would yield -1 and divide by
        // a negative number.
        int symCount = symbolCount(runCount);
        int totalWidth = 0;
        
        for (int j = 0; j < runCount; j++) totalWidth += lineBuffer[j];
        // Average pitch of one character including its share of the gaps; an 800-unit run gives
        // 100.
        int symbolWidth = totalWidth / symCount;

        for (int i = 0; i < symCount; i++) {
            int barWidth = 0;
            for (int j = 0; j < SYMBOL_BARS-1; j++) {
                barWidth += lineBuffer[i*SYMBOL_BARS+j];
            }
            // Each character must lie within a fifth of that pitch (80 to 120 for a pitch of 100),
            // and each gap between characters may not exceed a quarter of it (25).
            if (Math.abs(barWidth - symbolWidth) > symbolWidth / 5) {
                return false;
            }
            if (i < symCount-1) {
                int gap = lineBuffer[i*SYMBOL_BARS+SYMBOL_BARS-1];
                if (gap > symbolWidth / 4) return false;
            }
        }

        int[] elements = new int[SYMBOL_BARS-1];
        int[] widest = new int[4];

        ArrayList digits = new ArrayList();
        // Characters start every SYMBOL_BARS elements: 0, 10, ..., 70 for 79 elements. The middle
        // branch runs while more than nine elements remain, so barI 70 falls to the last branch.
        while (true) {
            int code = 0;
            if (digitI == 0) {
                code = matchPattern(lineBuffer, barI, SYMBOL_BARS-1, 12, elements, widest);
                if (code == MATCH_CODE) {
                    barI += SYMBOL_BARS;
                    digitI++;
                    digits.clear();
                    digits.add(new Integer(code));
                }
                else break;
            }
            else if (runCount-barI > SYMBOL_BARS-1) {
                code = matchPattern(lineBuffer, barI, SYMBOL_BARS-1, 12, elements, widest);
                // 65535 marks a symbol whose pattern could not be decoded
                if (code != MATCH_CODE && ((code >= 0 && code <= 43) || code == 65535)) {
                    barI += SYMBOL_BARS;
                    digitI++;
                    digits.add(new Integer(code));
                }
                else break;
            }
            else {
                code = matchPattern(lineBuffer, barI, SYMBOL_BARS-1, 12, elements, widest);
                if (code == MATCH_CODE) {
                    digits.add(new Integer(code));
                    // The closing delimiter must fill exactly the last nine elements; anything
                    // left after it rejects the run.
                    if (barI == runCount - (SYMBOL_BARS-1)) {
                        // The collected codes, both delimiters included, are stored through
                        // getOrCreateSeq.
                        getOrCreateSeq(digits, -1, -1, startEdge, endEdge);
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }


    /**
     * Digits at indices 1, 3, 5 and 7 are doubled, and the tens and units of each product are
     * summed; indices 0, 2, 4 and 6 are added as they are. The total modulo ten must equal index
     * 8. For "123456788": 4+8+3+7 = 22, plus 1+3+5+7 = 16, total 38, so the check digit is 8.
     */
    private boolean isValidChecksum(String seq) {
        int checksum = 0;
        char a = seq.charAt(0);
        char b = seq.charAt(2);
        char c = seq.charAt(4);
        char d = seq.charAt(6);
        checksum += ((seq.charAt(1)-'0') * 2) / 10
            + ((seq.charAt(3)-'0') * 2) / 10
            + ((seq.charAt(5)-'0') * 2) / 10
            + ((seq.charAt(7)-'0') * 2) / 10
            + ((seq.charAt(1)-'0') * 2) % 10
            + ((seq.charAt(3)-'0') * 2) % 10
            + ((seq.charAt(5)-'0') * 2) % 10
            + ((seq.charAt(7)-'0') * 2) % 10
            + (a-'0') + (b-'0') + (c-'0') + (d-'0');
        checksum = checksum % 10;
        return checksum == seq.charAt(8) - '0';
    }


    /**
     * Marks the three widest of the nine elements as wide and looks up the result. Overwrites
     * elements and widest; widest[0..2] hold the wide indices afterwards.
     */
    private final int matchPattern(int[] lineBuffer, int start,
                                   int symBars, int modules, int[] elements, int[] widest) {
        int symWidth = 0;
        for (int i = 0; i < symBars; i++) {
            elements[i] = lineBuffer[start+i];
            symWidth += lineBuffer[start+i];
        }

        // Finds the four widest elements by repeated maximum, blanking each pick with -1; ties go
        // to the lower index, because only a strictly wider element replaces maxJ.
        for (int i = 0; i < 4; i++) {
            int maxJ = 0;
            for (int j = 1; j < symBars; j++) {
                if (elements[j] > elements[maxJ]) maxJ = j;
            }
            widest[i] = maxJ;
            elements[maxJ] = -1;
        }
        // Restores the blanked widths so the following comparisons see real values.
        for (int i = 0; i < 4; i++) elements[widest[i]] = lineBuffer[start+widest[i]];

        // Rejects a window whose widest element is more than twice the third widest, such as 50
        // against 20.
        if (elements[widest[0]] > 2*elements[widest[2]]) return -1;

        // When the third and fourth widest are equal, index parity decides between them. If the
        // two widest have mixed parity, the even-index candidate is kept; if they share a parity,
        // the odd-index one is kept. Two tied candidates of the same parity give 65535.
        if (elements[widest[3]] == elements[widest[2]]) {
            if ((widest[0] % 2 == 1 && widest[1] % 2 == 0)
                || (widest[0] % 2 == 0 && widest[1] % 2 == 1)) {
                if (widest[2] % 2 == 1 && widest[3] % 2 == 0) widest[2] = widest[3];
                else if (widest[2] % 2 == 0 && widest[3] % 2 == 1) widest[2] = widest[2];
                else return 65535;
            }
            else if (widest[0] % 2 == 1 && widest[1] % 2 == 1) {
                if (widest[2] % 2 == 1 && widest[3] % 2 == 0) widest[2] = widest[2];
                else if (widest[2] % 2 == 0 && widest[3] % 2 == 1) widest[2] = widest[3];
                else return 65535;
            }
            else if (widest[0] % 2 == 0 && widest[1] % 2 == 0) {
                if (widest[2] % 2 == 1 && widest[3] % 2 == 0) widest[2] = widest[2];
                else if (widest[2] % 2 == 0 && widest[3] % 2 == 1) widest[2] = widest[3];
                else return 65535;
            }
            else return 65535;
        }

        // Builds a nine-digit number of 1s and 2s, first element leading: wide elements at indices
        // 1, 4 and 6 give 121121211, index 32.
        for (int i = 0; i < symBars; i++) elements[i] = 1;
        for (int i = 0; i < 3; i++) elements[widest[i]] = 2;

        int pattern = 0;
        for (int i = 0; i < symBars; i++) {
            pattern = pattern * 10 + elements[i];
        }

        Object index = PATTERN_TO_INDEX.get(new Integer(pattern));
        // A wide set missing from the table gives 65535, which tryLink accepts between the
        // delimiters.
        if (index == null) return 65535;
        return ((Integer)index).intValue();
    }


    /**
     * Index 0 and the last character are the delimiters, so characters length-2 down to 1 are read
     * as base-32 digits, with length-2 least significant; each char's value is the code itself.
     * The number is left-padded with zeros to nine digits before the check.
     */
    @Override
    String decodeText(String digits) {
        int res = digits.charAt(digits.length()-2);
        int multiplier = 32;
        for (int i = digits.length()-3; i >= 1; i--) {
            res += digits.charAt(i)*multiplier;
            multiplier *= 32;
        }
        String result = ""+res;
        while (result.length() < 9) result = "0"+result;
        if (!isValidChecksum(result)) return null;
        return "A"+result;
    }
}
