package barcode2;

 /**
  * Recognises start-plus-FNC1 and stop patterns of a 27-module code and decodes its code words to
  * text.
  */
 class CodeDecoder extends BarDecoder {

    private final static boolean debug = false;

    CodeDecoder(DebugOverlay debugger, int threadCount, boolean ignoreChecksum,
                        int quietZoneMode, boolean strict) {
        
        super(debugger, threadCount, ignoreChecksum, quietZoneMode, strict);
    }

    @Override
    int getSymbology() {
        return BarCode.GS1_128;
    }

    @Override
	protected int scanLine(int currentX, int currentY, int n, int[] widths, int direction, int threshold, int level) {
        int minCost = Integer.MAX_VALUE;

        int index0; // start index of current pattern
        if (widths[0] == 0)
            index0 = 3;
        else
            index0 = 1;

        int s = widths[index0];
        for (int i=1; i<6; i++) // compute sum (width) of first pattern
            s += widths[index0 + i];

        int quietDivisor = 2 * quietZoneMode;

        // Slides a six-width window two widths (one bar and one space) per step; s always holds
        // the sum of widths[index0..index0+5].
        while (index0 + 6 <= n) {

            // start code followed by FNC1, with a quiet zone before it
            if ((index0 == 1 || widths[index0 - 1] > s / quietDivisor) &&
                 widths[index0 + 6] < s / 2) {
                int code = decodeSymbol(widths, index0, 6, 11, 103, 105, 0);
                if (code >= 103 && code <= 105
                   && index0 + 12 <= n) {
                    int code2 = decodeSymbol(widths, index0 + 6, 6, 11, 102, 102, 0);
                    if (code2 == 102) { // FNC1
                        showMatch(currentX, currentY, widths, index0, 6, direction, code,
                                     true, threshold, level);

                        if (s < minCost)
                            minCost = s;
                    }
                } 
            }
            // stop code, with a quiet zone after it
            if (widths[index0 - 1] < s
               && (index0 + 7 == n - 1 || widths[index0 + 7] > (s + widths[index0 + 6]) / quietDivisor)) {
                int code = decodeSymbol(widths, index0, 7, 13, 106, 106, 0);
            	if (code == 106) {
                    showMatch(currentX, currentY, widths, index0, 7, direction, code,
                                 false, threshold, level);

                    if (s < minCost)
                        minCost = s;
                }
            }
            // Drops the first bar and space and adds the next two, so s tracks the window without
            // re-summing.
            s -= widths[index0] + widths[index0 + 1];
            index0 += 2;
            s += widths[index0 + 4] + widths[index0 + 5];
        }
        // Integer.MAX_VALUE when neither a start-plus-FNC1 nor a stop was matched.
        return minCost;
    }

    // Decodes the code words of a GS1-128 barcode: start code, FNC1 and data;
    // the last two code words are not part of the text
    @Override
	String decodeText(String raw) {
        // Checksum is verified first so the walk below only sees accepted code words.
        if (! ignoreChecksum && ! verifyChecksum(raw))
            return null;
        StringBuffer sb = new StringBuffer();
        char codeSet = raw.charAt(0);

        // 'g', 'h' and 'i' select code set A, B and C; mode 1 marks a shifted code word
        int mode = 0;
        // Skips the start code at index 0 and the last two code words, which are not text.
        for(int i = 1; i < raw.length() - 2; ++i) {
            char codeword = raw.charAt(i);
            if(i == 1) {
                // The text is rejected unless FNC1 directly follows the start code.
                if(codeword != 'f') { // FNC1
                    return null;
                }
            }
            // A shift (mode 1) swaps sets A and B for exactly one code word, then mode returns to
            // 0.
            if ((mode == 0 && codeSet == 'g') || (mode == 1 && codeSet == 'h')) {
                // code set A
                mode = 0;
                // In set A, values 0 to 63 map to chars 32 to 95 and 64 to 95 to control chars 0
                // to 31.
                if (codeword < 64)
                    sb.append((char) (codeword + 32));
                else if (codeword < 96)
                    sb.append((char) (codeword - 64));
                else if (codeword == 'b') { // shift to code B
                    mode = 1;
                } else if (codeword == 'c')
                    codeSet = 'i';
                else if (codeword == 'd')
                    codeSet = 'h';
            } else if ((mode == 0 && codeSet == 'h') ||
                             (mode == 1 && codeSet == 'g')) {
                // code set B
                mode = 0;
                if (codeword < 96)
                    sb.append((char) (codeword + 32));
                else if (codeword == 'b') { // shift to code A
                    mode = 1;
                } else if (codeword == 'c')
                    codeSet = 'i';
                else if (codeword == 'e')
                    codeSet = 'g';
            } else if (codeSet == 'i') { // code set C
                // In set C each value below 100 gives two digits, e.g. 7 gives "07".
                if (codeword < 100) {
                    sb.append((char)('0' + codeword / 10));
                    sb.append((char)('0' + codeword % 10));
                } else if (codeword == 'd')
                    codeSet = 'h';
                else if (codeword == 'e')
                    codeSet = 'g';
            }
        }
        return new String(sb);
    }
}
