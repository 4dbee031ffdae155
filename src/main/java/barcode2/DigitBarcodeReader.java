package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

class DigitBarcodeReader extends OneDReader {
    
    private static final boolean verbose = false;
    
    private static final int STOP_CODE = 11111;
    
    // The 10 digit patterns.
    
    private static final int[] PATTERNS_A = { 3211, 2221, 2122, 1411, 1132,
            1231, 1114, 1312, 1213, 3112 };
    
    // The 10 digit patterns preceded by 111.
    
    private static final int[] PATTERNS_B = { 1113211, 1112221, 1112122,
        1111411, 1111132, 1111231, 1111114, 1111312, 1111213, 1113112 };
    
    // The 10 digit patterns followed by 111.
    
    private static final int[] PATTERNS_C = { 3211111, 2221111, 2122111,
        1411111, 1132111, 1231111, 1114111, 1312111, 1213111, 3112111 };
    
    private static HashMap patternLookup = null;
    
    static {
        
        // Create a lookup table for patterns.
        
        patternLookup = new HashMap();
        for (int i = 0; i < 10; i++)
            patternLookup.put(new Integer(PATTERNS_A[i]), new Integer(i));
        for (int i = 0; i < 10; i++)
            patternLookup.put(new Integer(PATTERNS_B[i]), new Integer(10 + i));
        for (int i = 0; i < 10; i++)
            patternLookup.put(new Integer(PATTERNS_C[i]), new Integer(20 + i));
        // The five-module delimiter maps to 30; digit codes are 0-9 bare, 10-19 after a 111 guard
        // and 20-29 before a 111 guard.
        patternLookup.put(new Integer(11111), new Integer(30));
    }
    
    private int quietZoneMode;
    
    DigitBarcodeReader(DebugOverlay callback, int threadCount,
            int quietZoneMode) {
        super(patternLookup, callback, threadCount);
        this.quietZoneMode = quietZoneMode;
    }
    
    @Override
    int getSymbology() {
        return BarCode.EAN8;
    }
    
    @Override
    int symbolCount(int runCount) {
        // Only a line of 43 runs is accepted, and it gives 8; every other run count yields -1.
        if (runCount == 43)
            return 8;
        else
            return -1;
    }
    
    @Override
    boolean allowsWholeReadingVote() {
        return true;
    }
    
    @Override
    double getStartEdgeGap() {
        return 6.7;
    }
    
    @Override
    double getEndEdgeGap() {
        return 6.7;
    }
    
    @Override
    final int scanLine(int x, int y, int runCount,
            int counters[], int direction, int threshold, int threadIndex) {
        
        int start, end, windowWidth;
        
        // This method is greatly complicated by the fact that the start
        // guard could be missing.
        
        // By default the start guard code is on although there may not
        // actually be a start guard code.  Therefore we only skip a guard
        // code if it CLEARLY is a guard code. (If we don't do this, then we
        // would lose 4 digits when a start code is missing.)
        
        if (counters[0] == 0) {
            // A zero first counter moves the scan start to 3 instead of 1, so a guard is skipped
            // only when it is clearly present.
            start = 3;
        } else {
            start = 1;
        }
        
        // Initialize the limits.
        
        windowWidth = counters[start];
        // windowWidth holds the total width of the seven counters starting at start.
        for (int i = 1; i < 7; i++)
            windowWidth += counters[start + i];
        
        // This will record the minimum width of any scanned digit.
        
        int minWidth = Integer.MAX_VALUE;
        
        // Buffers for scaling before pattern matching.
        
        int scaled[] = new int[10];
        int work[] = new int[10];
        int residue[] = new int[10];
        
        // The number of counters to scan.
        
        end = runCount;
        // Each pass examines a seven-counter window and then advances by two counters.
        while (start + 7 <= end) {
            
            // Estimate the maximum collection distance by assuming that
            // the integers were in fact digits.
            
            final int maxCollectionDistance = (windowWidth * 7) / 10;
            
            // To be a valid character (digit) there must not be a character
            // to the left or right within the maximum separation.
            
            boolean isValidCharacter = false;
            // When a neighbouring gap suggests a stop guard follows, the window is matched against
            // codes 20-29; otherwise it is matched as a start-guarded digit, 10-19.
            if (start != 1
                    && counters[start - 1] <= maxCollectionDistance
                    / this.quietZoneMode
                    || counters[start + 7] >= maxCollectionDistance) {
                
                if (counters[start - 1] < maxCollectionDistance
                        && (start + 7 == end - 1 || counters[start
                        + 7] > maxCollectionDistance / this.quietZoneMode)) {
                    
                    int code = decodeDigit(counters, start, 7, 10, 20, 29, scaled,
                            work, residue);
                    if (code >= 0) {
                        isValidCharacter = true;
                        obtainRegion(x, y, counters, start, 7,
                                direction, code, false, threshold, threadIndex);
                    }
                }
            } else {
                
                int code = decodeDigit(counters, start, 7, 10, 10, 19,
                        scaled, work, residue);
                if (code >= 0) {
                    
                    isValidCharacter = true;
                    obtainRegion(x, y, counters, start, 7,
                            direction, code, true, threshold, threadIndex);
                }
            }
            
            // If we found a match on this digit, update the width.
            
            if (isValidCharacter) {
                if (windowWidth < minWidth)
                    minWidth = windowWidth;
            }
            
            // Advance to the next scanning region.  But save the
            // limits of the current region since one of the matches
            // will probably overlap.
            
            
            int newWindowWidth = windowWidth - counters[start] - counters[start + 1];
            // The running width is updated by removing the two counters that leave the window and
            // adding the two that enter at offsets 5 and 6 of the new start.
            start += 2;
            windowWidth = newWindowWidth + 
                counters[start + 5]
                + counters[start + 6];
        }
        
        // Stays Integer.MAX_VALUE when no window matched.
        return minWidth;
    }
    
    
    @Override
    boolean tryLink(int runCount, int[] counters, EdgeSegment edge1, EdgeSegment edge2,
            ArrayList rowSums, HashMap rowCounts) {
        
        int startPos = 0;
        
        int state = 0;
        
        // Buffers for scaling before pattern matching.
        
        int scaled[] = new int[10];
        int work[] = new int[10];
        int residue[] = new int[10];
        
        // Accumulate digits as we are processing a certain part of the barcode.
        
        ArrayList digits = new ArrayList();
        
        // The state runs 0 for the guarded first digit, 1-3 for three plain digits, 4 for the
        // 11111 delimiter, 5-7 for three more digits and 8 for the final digit with its trailing
        // guard; any mismatch ends the row with false.
        while (true) {
            
            if (state == 0) {
                
                // Look for a first digit preceded by a guard pattern.
                
                int code = decodeDigit(counters, startPos, 7,
                        10, 10, 19, scaled, work, residue);
                if (code >= 10 && code < 20) {
                    startPos += 7;
                    state++;
                    digits.clear();
                    digits.add(new Integer(code - 10));
                } else
                    return false;
                
            } else if (state > 0 && state < 4) {
                
                int code = decodeDigit(counters, startPos, 4, 7, 0, 9, scaled, work, residue);
                if (code >= 0 && code < 10) {
                    startPos += 4;
                    state++;
                    digits.add(new Integer(code));
                } else
                    return false;
                
            } else if (state == 4) {
                
                // There should be a "11111" delimiter here.
                
                int code = decodeDigit(counters, startPos, 5, 5, 30, 30, scaled, work, residue);
                if (code == 30) {
                    startPos += 5;
                    state++;
                } else
                    return false;
                
            } else if (state > 4 && state < 8) {
                
                int code = decodeDigit(counters, startPos, 4, 7, 0, 9, scaled, work, residue);
                if (code >= 0 && code < 10) {
                    startPos += 4;
                    state++;
                    digits.add(new Integer(code));
                } else
                    return false;
                
            } else if (state == 8) {
                
                int code = decodeDigit(counters, startPos, 7,
                        10, 20, 29, scaled, work, residue);
                if (code >= 20) {
                    digits.add(new Integer(code - 20));
                    // Eight digits are emitted only after every state has matched in order.
                    this.getOrCreateSeq(digits, 7, -1, edge1, edge2);
                    return true;
                }
                
                return false;
            }
        }
    }
    
    
    private boolean hasValidChecksum(String digits) {
        
        
        // Sum up odd digits multiplied by 3 and even digits.  Check that
        // the checksum digit plus this sum is divisible by 10.
        
        int lastIndex = digits.length() - 1;
        // The characters hold raw digit values, not '0'-'9', so they are compared numerically.
        char checksumDigit = digits.charAt(lastIndex);
        
        // Compute the total count.
        
        int totalCount = 0;
        
        // Starting next to the check digit, every second digit is weighted by 3; the remaining
        // digits are added with weight 1.
        for (int i = lastIndex - 1; i >= 0; i -= 2) {
            int intVal = digits.charAt(i);
            if (intVal >= 10)
                intVal -= 10;
            totalCount += 3 * intVal;
        }
        
        for (int i = lastIndex - 2; i >= 0; i -= 2) {
            int intVal = digits.charAt(i);
            if (intVal >= 10)
                intVal -= 10;
            totalCount += intVal;
        }
        
        // The check digit must equal 10 minus the sum modulo 10, or be 0 when the sum is a
        // multiple of 10; for example a sum of 57 requires a 3.
        if (10 - (totalCount % 10) == checksumDigit)
            return true;
        else if (checksumDigit == 0 && totalCount % 10 == 0)
            return true;
        else
            return false;
    }
    
    @Override
    String decodeText(String digits) {
        
        if (!this.hasValidChecksum(digits))
            return null;
        
        StringBuffer buffer = new StringBuffer();
        
        for (int i = 0; i < digits.length(); i++) {
            // Maps raw digit values to printable characters; a null is returned above when the
            // checksum fails.
            buffer.append((char) ('0' + digits.charAt(i)));
        }
        
        return new String(buffer);
    }
}
