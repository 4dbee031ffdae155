/*
 * Decodes height-modulated postal bar codes for one symbology fixed at construction: POSTNET,
 * PLANET, RM4SCC, Australia Post or Intelligent Mail. scanLine slides an eight-crossing window
 * over one scan line's run widths, tests it for even spacing with matchPattern and passes each hit
 * to the inherited obtainRegion. decodeRegion and tryLink take a pair of EdgeSegments and count
 * dark pixels at each step across the bars, giving one count profile, or two for RM4SCC, Australia
 * Post and Intelligent Mail. The peaks of each profile become bar heights, whose number must pass
 * symbolCount before they are decoded per symbology. Australia Post values go through
 * decodeWithVariant, and in tryLink Intelligent Mail bits go through decodeBigNumber and
 * combinationIndex. Each success adds a BarCode to getPending() inside a block synchronized on it.
 */
package barcode2;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * All configuration is fixed by the constructor, and every decoding method branches on the
 * symbology field; profiles, bar arrays and bit buffers live in locals of each call.
 */
class RowDecoder extends SegmentBuilder {

    private static final boolean debugEnabled = false;

    /**
     * host and levels are passed to SegmentBuilder. quietZoneMode must not be zero, since scanLine
     * divides by twice its value, and a larger value relaxes the gap required beside a window.
     * australiaTable must be non-null whenever an Australia Post code with 52 or 67 bars is
     * decoded, because decodeWithVariant calls equals on it.
     */
    RowDecoder(DebugOverlay host, int levels, int symbology, int quietZoneMode,
		BarcodeReader reader, String australiaTable) {
	super(host, levels);
	this.symbology = symbology;
	this.quietZoneMode = quietZoneMode;
	this.reader = reader;
	this.australiaTable = australiaTable;
    }

    private int symbology;
    private int quietZoneMode;
    private BarcodeReader reader;
    private String australiaTable;

    // characters of the alphanumeric variant, indexed by a 6 bit value
    private char[] alphabet = {'A', 'B', 'C', ' ', 'D', 'E', 'F', '#', 'G', 'H', 'I', 'a', 'b', 'c', 'd', 'e', 'J', 'K', 'L',
	'f', 'M', 'N', 'O', 'g', 'P', 'Q', 'R', 'h', 'i', 'j', 'k', 'l', 'S', 'T', 'U', 'm', 'V', 'W', 'X', 'n',
	'Y', 'Z', '0', 'o', 'p', 'q', 'r', 's', '1', '2', '3', 't', '4', '5', '6', 'u', '7', '8', '9', 'v', 'w',
	'x', 'y', 'z'};

    @Override
    int getSymbology() {
	return symbology;
    }

    /**
     * These overrides give the superclass fixed answers that do not vary with the symbology.
     */
    @Override
    boolean allowsWholeReadingVote() {
	return true;
    }

    @Override
    double getStartEdgeGap() {
	return 0.0;
    }

    @Override
    double getEndEdgeGap() {
	return 0.0;
    }

    @Override
    protected boolean isStrictMode() {
	return true;
    }

    /**
     * Maps a crossing count (bars times two minus one, as the callers compute it) to a symbol
     * count, and returns -1 for every other length and for any symbology not listed. For example
     * 32 POSTNET bars give 63 crossings and 6 groups. The decoders reject a profile as soon as
     * this returns -1, so these lengths are the only bar counts that can decode.
     */
    @Override
    int symbolCount(int length) {
	if (symbology == BarCode.POSTNET) {
	    if (length == 63) return 6;
	    if (length == 103) return 10;
	    if (length == 123) return 12;
	    return -1;
	} else if (symbology == BarCode.PLANET) {
	    if (length == 123) return 12;
	    if (length == 143) return 14;
	    return -1;
	} else if (symbology == BarCode.RM4SCC) {
	    if (length == 67) return 8;
	    if (length == 75) return 9;
	    if (length == 83) return 10;
	    return -1;
	} else if (symbology == BarCode.AUSTRALIAPOST) {
	    if (length == 73) return 8;
	    if (length == 103) return 9;
	    if (length == 133) return 10;
	    return -1;
	} else if (symbology == BarCode.INTELLIGENTMAIL) {
	    if (length == 129) return 32;
	    return -1;
	} else {
	    return -1;
	}
    }

    @Override
    String decodeText(String s) {
	return s;
    }

    // for every bar: symbol and bit of the lower half, symbol and bit of the
    // upper half
    static private final byte[][] patternTable = {
	{'H', 2, 'E', 3}, {'B', 10, 'A', 0}, {'J', 12, 'C', 8}, {'F', 5, 'G', 11},
	{'I', 9, 'D', 1}, {'A', 1, 'F', 12}, {'C', 5, 'B', 8}, {'E', 4, 'J', 11},
	{'G', 3, 'I', 10}, {'D', 9, 'H', 6}, {'F', 11, 'B', 4}, {'I', 5, 'C', 12},
	{'J', 10, 'A', 2}, {'H', 1, 'G', 7}, {'D', 6, 'E', 9}, {'A', 3, 'I', 6},
	{'G', 4, 'C', 7}, {'B', 1, 'J', 9}, {'H', 10, 'F', 2}, {'E', 0, 'D', 8},
	{'G', 2, 'A', 4}, {'I', 11, 'B', 0}, {'J', 8, 'D', 12}, {'C', 6, 'H', 7},
	{'F', 1, 'E', 10}, {'B', 12, 'G', 9}, {'H', 3, 'I', 0}, {'F', 8, 'J', 7},
	{'E', 6, 'C', 10}, {'D', 4, 'A', 5}, {'I', 4, 'F', 7}, {'H', 11, 'B', 9},
	{'G', 0, 'J', 6}, {'A', 6, 'E', 8}, {'C', 1, 'D', 2}, {'F', 9, 'I', 12},
	{'E', 11, 'G', 1}, {'J', 5, 'H', 4}, {'D', 3, 'B', 2}, {'A', 7, 'C', 0},
	{'B', 3, 'E', 1}, {'G', 10, 'D', 5}, {'I', 7, 'J', 4}, {'C', 11, 'F', 6},
	{'A', 8, 'H', 12}, {'E', 2, 'I', 1}, {'F', 10, 'D', 0}, {'J', 3, 'A', 9},
	{'G', 5, 'C', 4}, {'H', 8, 'B', 7}, {'F', 0, 'E', 5}, {'C', 3, 'A', 10},
	{'G', 12, 'J', 2}, {'D', 11, 'B', 6}, {'I', 8, 'H', 9}, {'F', 4, 'A', 11},
	{'B', 5, 'C', 2}, {'J', 1, 'E', 12}, {'I', 3, 'G', 6}, {'H', 0, 'D', 7},
	{'E', 7, 'H', 5}, {'A', 12, 'B', 11}, {'C', 9, 'J', 0}, {'G', 8, 'F', 3},
	{'D', 10, 'I', 2}
    };

    /**
     * Returns the smallest average crossing width among windows accepted by test (a), or
     * Integer.MAX_VALUE when there are none; test (b) hits go to obtainRegion but do not change
     * the result. The window spans codeLen crossings and advances two at a time, so every window
     * starts on an index of the same parity.
     */
    @Override
    final int scanLine(int x, int y, int length, int[] crossings,
	int direction, int threshold, int level) {

	int codeLen = 8;
	// When the first run has zero width the window starts at index 3 instead of 1; both are odd,
	// so windows begin on the same kind of run, and crossings[openX - 1] always exists.
	int openX = crossings[0] == 0 ? 3 : 1;

	// width of the current window of crossings

	int patternWidth = crossings[openX];
	// patternWidth is the sum of the eight crossings in the window and is updated incrementally at
	// the end of the loop rather than recomputed.
	for (int i = 1; i < codeLen; i++) {
	    patternWidth += crossings[openX + i];
	}

	int minWidth = Integer.MAX_VALUE;
	// Example: quietZoneMode 2 gives divisor 4, so with patternWidth 80 the gap before a window
	// must exceed 20 for test (a), and the gap after must exceed (80 + next crossing) / 4 for test
	// (b).
	int quietZoneDivisor = 2 * quietZoneMode;

	// crossings[openX + codeLen + 1] is read below, so the window must end before length - 1.
	while (openX + codeLen + 1 < length) {

	    // a) is the window preceded by a big gap and followed by a small one?
	    // b) is the window preceded by a small gap and followed by a big one?

	    if (openX == 1 || crossings[openX - 1] > 
				(patternWidth / quietZoneDivisor)) {
		// The crossing right after the window must be below a quarter of its width, e.g. below 20
		// when patternWidth is 80. The window at index 1 skips the preceding gap test.
		if (crossings[openX + codeLen] < (patternWidth / 4)) {
		    int ret = matchPattern(crossings, openX, codeLen, 0);
		    if (ret > 0) {
			obtainRegion(x, y, crossings, openX,
			    codeLen, direction, ret, true,
			    threshold, level);

			// Only windows found by test (a) feed minWidth, using integer division, e.g. 80 / 8 =
			// 10.
			if (patternWidth / codeLen < minWidth) {
			    minWidth = (patternWidth / codeLen);
			}
		    }
		}
	    }

	    // Mirror of test (a): the gap before must be small and the one after the ninth crossing
	    // large, measured against the nine-crossing width; when that crossing is the array's last
	    // entry its size is not tested.
	    if (crossings[openX - 1] < (patternWidth / 4) && 
	       ((openX + codeLen + 1 == length - 1) || 
		(crossings[openX + codeLen + 1]) >
		((patternWidth + crossings[openX + codeLen]) / quietZoneDivisor))) {
		// codeLen + 1 is passed, but matchPattern reads only the eight entries from openX, so both
		// tests judge the same eight crossings.
		int ret = matchPattern(crossings, openX, codeLen + 1, 0);
		if (ret > 0) {
		    obtainRegion(x, y, crossings, openX,
			codeLen + 1, direction, ret, false,
			threshold, level);
		}
	    }

	    // Slide by two: drop the first two crossings, then after moving openX add the two that now
	    // end the window (old indices openX + 8 and openX + 9).
	    patternWidth -= crossings[openX];
	    patternWidth -= crossings[openX + 1];
	    openX += 2;
	    patternWidth += crossings[openX + codeLen - 2];
	    patternWidth += crossings[openX + codeLen - 1];
	}

	return minWidth;
    }

    // checks whether 8 crossings starting at openX look like evenly spaced bars

    private final int matchPattern(int[] segments, int openX, 
				   int codeLen, int lookAheadThreshLow) {

	// s1..s4 sum adjacent pairs of crossings from openX, and m1..m3 sum the pairs offset by one,
	// so every neighbouring pair inside the window is checked. Returns 1 for a match and 0
	// otherwise.
	int s1 = segments[openX + 0] + segments[openX + 1];
	int s2 = segments[openX + 2] + segments[openX + 3];
	int s3 = segments[openX + 4] + segments[openX + 5];
	int s4 = segments[openX + 6] + segments[openX + 7];

	// reject segments longer than 20% of the total

	int total = s1 + s2 + s3 + s4;

	// Example: a total of 80 allows each single crossing at most 80 / 5 = 16.
	for (int i = openX; i < openX + 8; i++) {
	    if (segments[i] > (total / 5)) {
		return 0;
	    }
	}

	int m1 = segments[openX + 1] + segments[openX + 2];
	int m2 = segments[openX + 3] + segments[openX + 4];
	int m3 = segments[openX + 5] + segments[openX + 6];

	// Example: total 80 gives low 17 and high 27 (integer results of 560/32 and 880/32), so each
	// pair must be 18 to 26; eight crossings of 10 give pairs of 20 and match, while a pair of 28
	// fails.
	int low = total * 7 / 32;
	int high = total * 11 / 32;

	// every pair of neighbouring segments must lie between 7/32 and
	// 11/32 of the total

	if ((s1 < high) && (s1 > low)
	    && (s2 < high) && (s2 > low)
	    && (s3 < high) && (s3 > low)
	    && (s4 < high) && (s4 > low)
	    && (m1 < high) && (m1 > low)
	    && (m2 < high) && (m2 > low)
	    && (m3 < high) && (m3 > low)) {
	    return 1;
	}

	return 0;
    }

    /**
     * Samples across the bars along the region between left and right and counts dark pixels for
     * each step. From those counts it finds the bars and decodes them by symbology. Adds a BarCode
     * and returns true only when the bar count and checksums fit.
     */
    boolean decodeRegion(int pixelThreshold, int[] inseamCrossings, 
			EdgeSegment left, EdgeSegment right) {

	int leftBw = left.getBwBound();
	int rightBw = right.getBwBound();

	// the threshold starts at the left bound and is interpolated when
	// the bounds differ
	pixelThreshold = leftBw;

	// When the bounds are equal the threshold stays at leftBw for every step; otherwise it is
	// recomputed per step.
	int fixedThreshold = (rightBw == leftBw) ? 1 : 0;

	// Copies, so widening the boxes below does not alter the rectangles returned by getBox.
	Rectangle leftBox = new Rectangle(left.getBox());
	Rectangle rightBox = new Rectangle(right.getBox());

	Rectangle altLeftBox = null;
	Rectangle altRightBox = null;

	// Directions 90 and 270 take the second branch, which swaps the roles of x and y; every other
	// value takes the first.
	int direction = left.getDirection();

	int[] lateralSums;
	int[] altLateralSums = null;

	if (direction != 90 && direction != 270) {

	    // extend the rectangles to catch the quiet zone

	    int intervalX = 2 * leftBox.width;

	    // RM4SCC, Australia Post and Intelligent Mail also count a second window, extended toward the
	    // other side, in altLateralSums.
	    if (symbology == BarCode.RM4SCC || symbology == BarCode.AUSTRALIAPOST || symbology == BarCode.INTELLIGENTMAIL) {
		// The alternate boxes start as copies of the unextended boxes, so they grow by the same
		// amounts as the main boxes.
		altLeftBox = new Rectangle(leftBox);
		altRightBox = new Rectangle(rightBox);
	    }

	    // Each main box grows to three times its width, toward smaller x for 360 and toward larger
	    // x otherwise. Example: x 100, width 10 becomes x 80, width 30 for 360, covering 80 to
	    // 109.
	    if (direction == 360) {
		leftBox.x -= intervalX;
	    }
	    leftBox.width += intervalX;
	    if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {
		// The alternate box grows toward smaller x only for 180, so for 180 and 360 the two
		// windows extend to opposite sides of the original box, while for other directions both
		// extend toward larger x.
		altLeftBox.width += intervalX;
		if (direction == 180) {
		    altLeftBox.x -= intervalX;
		}
	    }

	    int rightIntervalX = 2 * rightBox.width;

	    if (direction == 360) {
		rightBox.x -= rightIntervalX;
	    }
	    rightBox.width += rightIntervalX;
	    if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {
		altRightBox.width += rightIntervalX;
		if (direction == 180) {
		    altRightBox.x -= rightIntervalX;
		}
	    }

	    // Sampling starts at the top of the left box and walks down; for 360 it starts at the
	    // bottom and walks up, matching the -z below.
	    int sampleY = leftBox.y;

	    if (direction == 360) {
		sampleY += leftBox.height;
	    }

	    // One step per row from the left box top to the right box bottom, plus 2. The arrays get
	    // one more entry than steps, so the last entry is never filled and stays zero, which
	    // closes a run reaching the final step when meanSum is at least 2.
	    int steps = Math.abs(rightBox.y + rightBox.height
					    - leftBox.y) + 2;

	    lateralSums = new int[steps+1];

	    if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {
		altLateralSums = new int[steps+1];
	    }

	    for (int z = 0; z < steps; z++) {

		// Linear blend from leftBw at z = 0 toward rightBw; leftBw 120, rightBw 100, steps 50 and
		// z 25 give 100 + 20*25/50 = 110.
		if (fixedThreshold == 0) {
		    pixelThreshold = rightBw
			+ ((leftBw - rightBw) * (steps - z))
			/ steps;
		}

		// measure within the upper and lower bounds

		int from = rightBox.x
		    + ((leftBox.x - rightBox.x) * (steps - z))
		    / steps;

		// from and to blend the box edges the same way: at z = 0 they equal the left box's x
		// range, and they approach the right box's range as z nears steps. Example: left x 80,
		// right x 120, steps 40, z 10 give from = 120 + (-40*30)/40 = 90.
		int to = rightBox.x + rightBox.width
		    + ((leftBox.x + leftBox.width
		    - rightBox.x - rightBox.width) * (steps - z))
		    / steps;

		// u runs from 'from' inclusive to 'to' exclusive, and each pixel darker than the current
		// threshold adds one to this step's count.
		for (int u = from; u < to; u++) {
		    if (reader.getPixel(u,
			sampleY + ((direction == 360) ? (-z) : z)) < pixelThreshold) {
			lateralSums[z]++;
		    }
		}

		if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {

		    // The alternate count uses the same row and threshold but the alternate boxes' x
		    // range.
		    from = altRightBox.x
			+ ((altLeftBox.x - altRightBox.x) 
				* (steps - z)) / steps;
		    to = altRightBox.x + altRightBox.width
			+ ((altLeftBox.x + altLeftBox.width
				- altRightBox.x - altRightBox.width) 
				* (steps - z)) / steps;

		    for (int u = from; u < to; u++) {

			int v = reader.getPixel(
			    u, sampleY
			    + ((direction == 360) ? (-z)
			    : z));

			if (v < pixelThreshold) {
			    altLateralSums[z]++;
			}
		    }
		}
	    }
	} else {

	    // Same procedure with x and y exchanged: boxes grow in height, toward smaller y for 90,
	    // and the alternate boxes toward smaller y for 270. Sampling steps along x, +z from the
	    // left edge for 90 and -z from the right edge for 270.
	    int intervalY = 2 * leftBox.height;

	    if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {
		altLeftBox = new Rectangle(leftBox);
		altRightBox = new Rectangle(rightBox);
	    }

	    if (direction == 90) {
		leftBox.y -= intervalY;
	    }
	    leftBox.height += intervalY;
	    if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {
		altLeftBox.height += intervalY;
		if (direction == 270) {
		    altLeftBox.y -= intervalY;
		}
	    }

	    int rightIntervalY = 2 * rightBox.height;

	    if (direction == 90) {
		rightBox.y -= rightIntervalY;
	    }
	    rightBox.height += rightIntervalY;
	    if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {
		altRightBox.height += rightIntervalY;
		if (direction == 270) {
		    altRightBox.y -= rightIntervalY;
		}
	    }

	    int sampleX = leftBox.x;

	    if (direction == 270) {
		sampleX += leftBox.width;
	    }

	    // steps counts columns from the left box's left edge to the right box's right edge, plus
	    // 2, and the arrays again keep one zero entry at the end.
	    int steps = Math.abs(rightBox.x + rightBox.width
		- leftBox.x) + 2;

	    lateralSums = new int[steps+1];

	    if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {
		altLateralSums = new int[steps+1];
	    }

	    for (int z = 0; z < steps; z++) {

		if (fixedThreshold == 0) {
		    pixelThreshold = rightBw
			+ ((leftBw - rightBw) * (steps - z))
			/ steps;
		}

		int from = rightBox.y
		    + ((leftBox.y - rightBox.y) * (steps - z))
		    / steps;

		int to = rightBox.y + rightBox.height
		    + ((leftBox.y + leftBox.height
		    - rightBox.y - rightBox.height) * (steps - z))
		    / steps;

		for (int u = from; u < to; u++) {
		    if (reader.getPixel(
			sampleX + ((direction == 90) ? z : (-z)),
			u) < pixelThreshold) {
			lateralSums[z]++;
		    }
		}

		if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {

		    from = altRightBox.y
			+ ((altLeftBox.y - altRightBox.y) 
				* (steps - z)) / steps;
		    to = altRightBox.y + altRightBox.height
			+ ((altLeftBox.y + altLeftBox.height
				- altRightBox.y - altRightBox.height) 
				* (steps - z)) / steps;

		    for (int u = from; u < to; u++) {
			int v = reader.getPixel(
			    sampleX
			    + ((direction == 90) ? z : (-z)),
			    u);
			if (v < pixelThreshold) {
			    altLateralSums[z]++;
			}
		    }
		}
	    }
	}

	// The statistics cover all steps + 1 entries, including the zero at the end. The max may be at
	// most 20 times the mean: a mean of 3 allows 60, a max of 61 rejects the region, and a mean of
	// 0 rejects any non-zero max.
	int maxSum = lateralSums[0];
	int peak = 0;
	int countTotal = lateralSums[0];

	for (int i = 1; i < lateralSums.length; i++) {
	    if (lateralSums[i] > maxSum) {
		peak = i;
		maxSum = lateralSums[i];
	    }
	    countTotal += lateralSums[i];
	}

	int meanSum = countTotal / lateralSums.length;

	if (meanSum * 20 < maxSum) {
	    return false;
	}

	// Upper bound on bars per symbology; the arrays hold maxBars + 1 entries and collection stops
	// when they are full, so barCount never exceeds maxBars + 1.
	int maxBars = 0;

	if (symbology == BarCode.POSTNET) {
	    maxBars = 62;
	} else if (symbology == BarCode.PLANET) {
	    maxBars = 72;
	} else if (symbology == BarCode.RM4SCC) {
	    maxBars = 42;
	} else if (symbology == BarCode.AUSTRALIAPOST) {
	    maxBars = 67;
	} else if (symbology == BarCode.INTELLIGENTMAIL) {
	    maxBars = 65;
	}

	int[] bars = new int[maxBars + 1];
	int[] barHeights = new int[maxBars + 1];
	int barCount = 0;
	int runStart = -1;

	// A bar is a run of steps at or above half the mean. A run starts at index 0 or where the
	// previous step was below that level, and ends where the next step falls below it or at the
	// second-to-last index. Example: with meanSum 8, counts 1, 5, 9, 7, 2 form one run over the
	// three middle steps and give one bar.
	for (int i = 0; i < lateralSums.length - 1; i++) {

	    if ((i == 0 || lateralSums[i - 1] < (meanSum / 2))
		&& (lateralSums[i] >= (meanSum / 2))) {
		runStart = i;
	    }

	    if (!(lateralSums[i] >= (meanSum / 2)
		&& lateralSums[i + 1] < (meanSum / 2))) {
		if (!(i == lateralSums.length - 2
		    && lateralSums[i + 1] >= (meanSum / 2))) {
		    continue;
		}
	    }

	    // include an exclusive end (-> runStart <= i)

	    int runEnd = i;
	    // The bar position is the first step holding the run's maximum and its height is that
	    // maximum, so the run 5, 9, 7 gives height 9; ties keep the earlier step because the
	    // comparison is strict.
	    int max = lateralSums[runStart];
	    int j = runStart;

	    // leniently search for the local max

	    for (int k = runStart; k <= runEnd; k++) {
		if (lateralSums[k] > max) {
		    max = lateralSums[k];
		    j = k;
		}
	    }

	    bars[barCount] = j;
	    barHeights[barCount] = max;
	    barCount++;

	    if (barCount >= bars.length) {
		break;
	    }
	}

	// barCount bars give 2*barCount-1 crossings. The count must match a length known to
	// symbolCount.
	if (symbolCount(barCount*2-1) == -1) {
	    return false;
	}

	int barCount2 = 0;

	int[] barHeights2 = null;

	// The two-profile symbologies repeat the statistics and run search on altLateralSums with
	// their own mean, and that count must pass symbolCount by itself; only Australia Post later
	// requires both counts to be equal.
	if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {

	    int maxSum2 = altLateralSums[0];
	    int countTotal2 = altLateralSums[0];

	    // The loop bound uses lateralSums.length, which equals altLateralSums.length since both
	    // were allocated with steps + 1 entries.
	    for (int i = 1; i < lateralSums.length; i++) {
		if (altLateralSums[i] > maxSum2) {
		    peak = i;
		    maxSum2 = altLateralSums[i];
		}
		countTotal2 += altLateralSums[i];
	    }

	    int meanSum2 = countTotal2 / lateralSums.length;

	    if (meanSum2 * 20 < maxSum2) {
		return false;
	    }

	    // barHeights2 receives the second profile's heights, while barHeights keeps the first
	    // profile's for the decoding below.
	    bars = new int[maxBars + 1];
	    barHeights2 = new int[maxBars + 1];
	    runStart = -1;

	    for (int i = 0; i < lateralSums.length - 1; i++) {
		if ((i == 0 || altLateralSums[i - 1] < (meanSum2 / 2))
			&& (altLateralSums[i] >= (meanSum2 / 2))) {
		    runStart = i;
		}
		if (altLateralSums[i] >= (meanSum2 / 2)
			&& altLateralSums[i + 1] < (meanSum2 / 2)
			|| i == lateralSums.length - 2
			&& altLateralSums[i + 1] >= (meanSum2 / 2)) {
		    // include an exclusive end (-> runStart <= i)
		    int runEnd = i;

		    int max = altLateralSums[runStart];
		    int j = runStart;

		    // leniently search for the local max

		    for (int k = runStart; k <= runEnd; k++) {
			if (altLateralSums[k] > max) {
			    max = altLateralSums[k];
			    j = k;
			}
		    }

		    bars[barCount2] = j;
		    barHeights2[barCount2] = max;
		    barCount2++;

		    if (barCount2 >= bars.length) {
			break;
		    }
		}
	    }

	    if (symbolCount(barCount2*2-1) == -1) {
		return false;
	    }
	}

	StringBuffer code = new StringBuffer();

	int sum = 0;

	if ((symbology == BarCode.POSTNET) || (symbology == BarCode.PLANET)) {
	    // Groups of five bars start at bar 1, so bar 0 and the final bar are left out. With 32
	    // bars i takes 1, 6, 11, 16, 21 and 26: six groups, matching symbolCount(63).
	    for (int i = 1; i + 5 < barCount; i += 5) {

		int best = 0;
		int second = 0;

		if (symbology == BarCode.POSTNET) {
		    // the two highest bars carry the value
		    int tallest = 0;
		    // Strict comparisons starting from 0 keep the first of several equal heights.
		    for (int j = 0; j < 5; j++) {
			if (barHeights[i + j] > tallest) {
			    best = j;
			    tallest = barHeights[i + j];
			}
		    }
		    tallest = 0;
		    for (int j = 0; j < 5; j++) {
			if (j != best && barHeights[i + j] > tallest) {
			    second = j;
			    tallest = barHeights[i + j];
			}
		    }
		    // The second-tallest bar must be at least 1.5 times each of the other three: with
		    // second 30, a bar of 20 passes (30 < 30 is false) and a bar of 21 rejects (30 < 31).
		    for (int j = 0; j < 5; j++) {
			if (j == best || j == second) {
			    continue;
			}
			if (barHeights[i + second] 
				    < ((3 * barHeights[i + j]) / 2)) {
			    return false;
			}
		    }
		} else if (symbology == BarCode.PLANET) {
		    // the two lowest bars carry the value
		    int max = Integer.MAX_VALUE;
		    for (int j = 0; j < 5; j++) {
			if (barHeights[i + j] < max) {
			    best = j;
			    max = barHeights[i + j];
			}
		    }
		    max = Integer.MAX_VALUE;
		    for (int j = 0; j < 5; j++) {
			if (j != best && barHeights[i + j] < max) {
			    second = j;
			    max = barHeights[i + j];
			}
		    }
		    // The second-lowest bar must be at most two thirds of each of the other three: next to
		    // a bar of 30 it may be up to 20.
		    for (int j = 0; j < 5; j++) {
			if (j == best || j == second) {
			    continue;
			}
			if (barHeights[i + second] 
				    > ((2 * barHeights[i + j]) / 3)) {
			    return false;
			}
		    }
		}

		// 4 - best maps positions 0..4 to 4, 3, 2, 1, 0, and the remapping turns them into 7, 4,
		// 2, 1, 0. Adding the two chosen weights gives the digit, with 7 + 4 = 11 mapped to 0.
		// Example: positions 1 and 3 give 4 + 1 = 5.
		int result = 4 - best;
		if (result == 3) {
		    result = 4;
		} else if (result == 4) {
		    result = 7;
		}

		int lr = 4 - second;
		if (lr == 3) {
		    lr = 4;
		} else if (lr == 4) {
		    lr = 7;
		}

		result += lr;
		if (result == 11) {
		    result = 0;
		}

		sum += result;

		// The last group is not appended but still counts in sum, so the digits plus that last
		// value must total a multiple of 10; digits summing to 15 need a last value of 5.
		if (i < barCount - 6) {
		    code.append((char) ('0' + result));
		}
	    }

	    if (sum % 10 != 0) {
		return false;
	    }

	} else if (symbology == BarCode.RM4SCC) {

	    int sum2 = 0;

	    // Groups of four bars from bar 1; with 34 bars group takes 1, 5, ..., 29, eight groups as
	    // symbolCount(67) says, and every group but 29 is appended.
	    for (int group = 1; group + 4 < barCount; group += 4) {

		int best = 0;
		int second = 0;
		int tallest = 0;

		// barHeights belong to the first half, barHeights2 to the
		// second half of the bars

		for (int j = 0; j < 4; j++) {
		    if (barHeights[group + j] > tallest) {
			best = j;
			tallest = barHeights[group + j];
		    }
		}

		tallest = 0;

		for (int j = 0; j < 4; j++) {
		    if (j == best) {
			continue;
		    }
		    if (barHeights[group + j] > tallest) {
			second = j;
			tallest = barHeights[group + j];
		    }
		}

		// Same 1.5 ratio rule as POSTNET, applied to the two bars left over in a group of four.
		for (int j = 0; j < 4; j++) {
		    if (j == best || j == second) {
			continue;
		    }
		    if (barHeights[group + second] 
				    < ((3 * barHeights[group + j]) / 2)) {
			return false;
		    }
		}

		// 3 - j gives 3, 2, 1, 0 for positions 0..3 and 3 becomes 4, so positions weigh 4, 2, 1,
		// 0. Any two distinct weights sum to 1..6, which keeps result and lr in 1..6.
		int hi = 3 - best;
		int lo = 3 - second;

		if (hi == 3) {
		    hi = 4;
		}
		if (lo == 3) {
		    lo = 4;
		}

		int result = hi + lo;
		sum += result;

		int best2 = 0;
		int second2 = 0;
		tallest = 0;

		for (int j = 0; j < 4; j++) {
		    if (barHeights2[group + j] > tallest) {
			best2 = j;
			tallest = barHeights2[group + j];
		    }
		}

		tallest = 0;

		for (int j = 0; j < 4; j++) {
		    if (j == best2) {
			continue;
		    }
		    if (barHeights2[group + j] > tallest) {
			second2 = j;
			tallest = barHeights2[group + j];
		    }
		}

		for (int j = 0; j < 4; j++) {
		    if (j == best2 || j == second2) {
			continue;
		    }
		    if (barHeights2[group + second2] 
				    < ((3 * barHeights2[group + j]) / 2)) {
			return false;
		    }
		}

		int hi2 = 3 - best2;
		int lo2 = 3 - second2;

		if (hi2 == 3) {
		    hi2 = 4;
		}
		if (lo2 == 3) {
		    lo2 = 4;
		}

		int lr = hi2 + lo2;
		sum2 += lr;

		// The symbol (result - 1) * 6 + (lr - 1) lies in 0..35 and maps to '0'..'9' then 'A'..'Z'.
		// Example: result 2, lr 3 give 8, so '8'; result 3, lr 1 give 12, so 'C'.
		int symbol = (result - 1) * 6 + lr - 1;
		char c;

		if (symbol < 10) {
		    c = (char) ('0' + symbol);
		} else {
		    c = (char) ('A' + symbol - 10);
		}

		if (group < barCount - 5) {
		    code.append(c);
		} else {
		    // the last group checks both sums modulo 6
		    int rest = sum - result;
		    // rest and rest2 are the totals of all earlier groups. Each is taken modulo 6 with 0
		    // read as 6 and must equal the last group's value; earlier results totalling 14
		    // require a last result of 2, and a total of 12 requires 6.
		    int rest2 = sum2 - lr;
		    sum = rest % 6;
		    if (sum == 0) {
			sum = 6;
		    }
		    sum2 = rest2 % 6;
		    if (sum2 == 0) {
			sum2 = 6;
		    }
		    if (sum != result || sum2 != lr) {
			return false;
		    }
		}
	    }
	} else if (symbology == BarCode.AUSTRALIAPOST) {

	    // Both profiles must yield the same number of bars, since each value below combines one
	    // height from each.
	    if (barCount2 != barCount) {
		return false;
	    }

	    // thresholds interpolated between both ends of the second half
	    int threshL = (barHeights2[0] + barHeights2[1]) / 2;
	    int threshH = (barHeights2[barCount - 1] + barHeights2[barCount - 2]) / 2;

	    int[] bitbuffer = new int[barCount];

	    for (int i = 0; i < barCount; i++) {
		// Linear blend per bar from threshL at bar 0 toward threshH; with threshL 40, threshH 60
		// and 37 bars, bar 18 gets (40*19 + 60*18)/37 = 49.
		int threshold = (threshL * (barCount - i) + threshH * i) / barCount;
		// Each bar becomes a value 0..3: start at 3, subtract 2 if the first-profile height
		// exceeds the threshold and 1 if the second-profile height does; both above gives 0,
		// neither gives 3.
		int cur = 3;
		if (barHeights[i] > threshold) {
		    cur -= 2;
		}
		if (barHeights2[i] > threshold) {
		    cur -= 1;
		}
		bitbuffer[i] = cur;
	    }

	    // A null result, from a failed correction or a header that does not fit the bar count,
	    // rejects the region.
	    code = decodeWithVariant(bitbuffer);
	    if (code == null) {
		return false;
	    }
	}

	// The add happens while holding the pending collection's monitor, the same way tryLink adds
	// its results.
	synchronized (getPending()) {
	    getPending().add(new BarCode(code.toString(), -1, -1, left, right,
		getSymbology(), host));
	}
	return true;
    }

    /**
     * Same decoding as decodeRegion, but the rectangles come from expandRectangles. RM4SCC,
     * Australia Post and Intelligent Mail split each row at a midpoint, or for Intelligent Mail at a
     * fitted line, into two count profiles.
     */
    @Override
    boolean tryLink(int count, int[] runs, EdgeSegment left,
	    EdgeSegment right, ArrayList rowSums, HashMap rowCounts) {

	int leftBw = left.getBwBound();
	int rightBw = right.getBwBound();
	int pixelThreshold = leftBw;

	int fixedThreshold = (rightBw == leftBw) ? 1 : 0;
	int direction = left.getDirection();

	// Copies, so expandRectangles can widen them without touching the segments' own rectangles.
	Rectangle leftRec = new Rectangle(left.getBox());
	Rectangle rightRec = new Rectangle(right.getBox());

	// For Intelligent Mail this searches outward for quiet zones and can fail; for the other
	// symbologies it only widens the rectangles and succeeds.
	boolean supported = expandRectangles(leftRec, rightRec, direction,
	    runs, leftBw, rightBw);

	if (!supported) {
	    return false;
	}

	int[] lateralSums;
	int[] altLateralSums = null;

	// in the two-row formats the pixels past the split point are counted
	// separately

	boolean altMode = (symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST)
				|| (symbology == BarCode.INTELLIGENTMAIL);

	if (direction != 90 && direction != 270) {

	    // Each step z is one row, starting at the left rectangle's top (its bottom for 360), and
	    // each row is counted across an x range blended between the rectangles as in decodeRegion.
	    int leftY = leftRec.y;

	    if (direction == 360) {
		leftY += leftRec.height;
	    }

	    int steps = Math.abs(rightRec.y + rightRec.height
		- leftRec.y) + 2;

	    lateralSums = new int[steps + 1];

	    if (altMode) {
		altLateralSums = new int[steps + 1];
	    }

	    double slope = 0.0;
	    double intercept = 0.0;

	    // Intelligent Mail first records every dark pixel as (z, u) and fits u against z, so each
	    // row gets its own split column slope * z + intercept instead of the midpoint of its
	    // range.
	    if (symbology == BarCode.INTELLIGENTMAIL) {
		// fit a line through the dark pixels to locate the split point
		LinearRegression fit = new LinearRegression();
		for (int z = 0; z < steps; z++) {

		    if (fixedThreshold == 0) {
			pixelThreshold = rightBw + ((leftBw - rightBw)
			    * (steps - z))
			    / steps;
		    }

		    int from = rightRec.x
			+ ((leftRec.x - rightRec.x) * (steps - z))
			/ steps;

		    int to = rightRec.x + rightRec.width
			+ ((leftRec.x + leftRec.width
			- rightRec.x - rightRec.width) * (steps - z))
			/ steps;

		    for (int u = from; u < to; u++) {
			if (reader.getPixel(u,
			    leftY + ((direction == 180) ? z : (-z))) < pixelThreshold) {
			    fit.addSample(z, u);
			}
		    }
		}
		slope = fit.slope();
		intercept = fit.intercept();
	    }

	    for (int z = 0; z < steps; z += 1) {

		if (fixedThreshold == 0) {
		    pixelThreshold = rightBw + ((leftBw - rightBw)
			* (steps - (z)))
			/ steps;
		}

		int from = rightRec.x
		    + ((leftRec.x - rightRec.x) * (steps - (z)))
		    / steps;

		int to = rightRec.x + rightRec.width
		    + ((leftRec.x + leftRec.width
		    - rightRec.x - rightRec.width) * (steps - (z)))
		    / steps;

		// For RM4SCC and Australia Post each row splits at the middle of its range; for POSTNET
		// and PLANET split is a value u never equals, so every pixel stays in lateralSums.
		int split = altMode ? ((from + to) / 2) : -2147483647;

		if (symbology == BarCode.INTELLIGENTMAIL) {
		    split = (int) (slope * z + intercept);
		}

		int[] target = lateralSums;

		// The row is scanned from its end (to) down to its start (from), so pixels past the split
		// go to altLateralSums. Pixel to is included and from is not.
		for (int u = to; u > from; u--) {
		    // Example: from 100, to 140 and split 120 send u = 140..121 to lateralSums and u =
		    // 120..101 to altLateralSums.
		    if (u == split) {
			target = altLateralSums;
		    }
		    if (reader.getPixel(u,
			leftY + ((direction == 360) ? (-z) : z)) < pixelThreshold) {
			if (z >= 0 && z <= target.length - 1) {
			    target[z]++;
			}
		    }
		}
	    }

	    // After this swap for 360, lateralSums holds the counts from split down to 'from' and
	    // altLateralSums those above split.
	    if (direction == 360 && altMode) {
		int[] xTmp = altLateralSums;
		altLateralSums = lateralSums;
		lateralSums = xTmp;
	    }

	} else {

	    // Each step z is one column, starting at the left rectangle's left edge for 90 and its
	    // right edge for 270, counted across a y range blended between the rectangles.
	    int leftX = leftRec.x;

	    if (direction == 270) {
		leftX += leftRec.width;
	    }

	    int steps = Math.abs(rightRec.x + rightRec.width
		- leftRec.x) + 2;

	    lateralSums = new int[steps + 1];

	    if (altMode) {
		altLateralSums = new int[steps + 1];
	    }

	    double slope = 0.0;
	    double intercept = 0.0;

	    if (symbology == BarCode.INTELLIGENTMAIL) {
		// fit a line through the dark pixels to locate the split point
		LinearRegression fit = new LinearRegression();
		for (int z = 0; z < steps; z++) {

		    if (fixedThreshold == 0) {
			pixelThreshold = rightBw + ((leftBw - rightBw)
				* (steps - z)) / steps;
		    }

		    int from = rightRec.y + ((leftRec.y - rightRec.y) 
						* (steps - z))
				/ steps;

		    int to = rightRec.y + rightRec.height + ((leftRec.y + leftRec.height
			    - rightRec.y
			    - rightRec.height) * (steps - z))
				/ steps;

		    for (int u = from; u < to; u++) {
			if (reader.getPixel(
			    leftX + ((direction == 90) ? z : (-z)),
			    u) < pixelThreshold) {
			    fit.addSample(z, u);
			}
		    }
		}
		slope = fit.slope();
		intercept = fit.intercept();
	    }

	    for (int z = 0; z < steps; z += 1) {

		if (fixedThreshold == 0) {
		    pixelThreshold = rightBw + ((leftBw - rightBw)
			    * (steps - (z))) / steps;
		}

		int from = rightRec.y + ((leftRec.y - rightRec.y) 
						* (steps - (z)))
				/ steps;

		int to = rightRec.y + rightRec.height + ((leftRec.y + leftRec.height
			- rightRec.y
			- rightRec.height) * (steps - (z)))
				/ steps;

		int split = altMode ? ((from + to) / 2) : -2147483647;

		if (symbology == BarCode.INTELLIGENTMAIL) {
		    split = (int) (slope * z + intercept);
		}

		int[] target = lateralSums;

		// Here the column is walked upward from 'from' to 'to', so pixels before split fill
		// lateralSums and those from split on fill altLateralSums.
		for (int u = from; u < to; u++) {

		    if (u == split) {
			target = altLateralSums;
		    }

		    if (reader.getPixel(
			leftX
			+ ((direction == 90) 
				? z : (-z)),
			u) < pixelThreshold) {

			// follow the slope of the fitted line
			int offset = (int) ((u - split) * slope);

			// Each dark pixel counts toward step z + offset, shifting it along the fitted line: u
			// - split = 30 with slope 0.1 gives offset 3. Counts that would fall outside the array
			// are dropped. Without a fit the slope is 0.0, so the offset is 0.
			if ((z + offset) >= 0 && (z + offset) <= target.length - 1) 
			{
			    target[z + offset]++;
			}
		    }
		}
	    }

	    // For 270 the two profiles trade places after counting.
	    if (direction == 270 && altMode) {
		int[] xTmp = altLateralSums;
		altLateralSums = lateralSums;
		lateralSums = xTmp;
	    }
	}

	// From here the statistics, the 20-times-mean test, the half-mean run search and the
	// symbolCount check follow decodeRegion step for step.
	int maxSum = lateralSums[0];
	int peak = 0;
	int countTotal = lateralSums[0];

	for (int i = 1; i < lateralSums.length; i++) {
	    if (lateralSums[i] > maxSum) {
		peak = i;
		maxSum = lateralSums[i];
	    }
	    countTotal += lateralSums[i];
	}

	int meanSum = countTotal / lateralSums.length;

	// reject if the global maximum is well above the average

	if (meanSum * 20 < maxSum) {
	    return false;
	}

	int maxBars = 0;

	if (symbology == BarCode.POSTNET) {
	    maxBars = 62;
	} else if (symbology == BarCode.PLANET) {
	    maxBars = 72;
	} else if (symbology == BarCode.RM4SCC) {
	    maxBars = 42;
	} else if (symbology == BarCode.AUSTRALIAPOST) {
	    maxBars = 67;
	} else if (symbology == BarCode.INTELLIGENTMAIL) {
	    maxBars = 65;
	}

	int[] bars = new int[maxBars + 1];
	int[] barHeights = new int[maxBars + 1];
	int barCount = 0;
	int runStart = -1;

	for (int i = 0; i < lateralSums.length - 1; i++) {
	    if ((i == 0 || lateralSums[i - 1] < (meanSum / 2))
		&& (lateralSums[i] >= (meanSum / 2))) {
		runStart = i;
	    }
	    if (!(lateralSums[i] >= (meanSum / 2)
		&& lateralSums[i + 1] < (meanSum / 2))) {
		if (!(i == lateralSums.length - 2
		    && lateralSums[i + 1] >= (meanSum / 2))) {
		    continue;
		}
	    }

	    // include an exclusive end (-> runStart <= i)

	    int runEnd = i;
	    int max = lateralSums[runStart];
	    int j = runStart;

	    // leniently search for the local max

	    for (int k = runStart; k <= runEnd; k++) {
		if (lateralSums[k] > max) {
		    max = lateralSums[k];
		    j = k;
		}
	    }

	    bars[barCount] = j;
	    barHeights[barCount] = max;
	    barCount++;

	    if (barCount >= bars.length) {
		break;
	    }
	}

	if (symbolCount(barCount*2-1) == -1) {
	    return false;
	}

	int barCount2 = 0;

	int[] barHeights2 = null;

	// RM4SCC and Intelligent Mail reuse maxSum, countTotal and meanSum for the second profile,
	// overwriting the first profile's values; Australia Post keeps separate variables.
	if (symbology == BarCode.RM4SCC) {

	    maxSum = altLateralSums[0];
	    countTotal = altLateralSums[0];

	    for (int i = 1; i < lateralSums.length; i++) {
		if (altLateralSums[i] > maxSum) {
		    peak = i;
		    maxSum = altLateralSums[i];
		}
		countTotal += altLateralSums[i];
	    }

	    meanSum = countTotal / lateralSums.length;

	    if (meanSum * 20 < maxSum) {
		return false;
	    }

	    bars = new int[maxBars + 1];
	    barHeights2 = new int[maxBars + 1];
	    runStart = -1;

	    for (int i = 0; i < lateralSums.length - 1; i++) {
		if ((i == 0 || altLateralSums[i - 1] < (meanSum / 2))
			&& (altLateralSums[i] >= (meanSum / 2))) {
		    runStart = i;
		}
		if (altLateralSums[i] >= (meanSum / 2)
			&& altLateralSums[i + 1] < (meanSum / 2)
			|| i == lateralSums.length - 2
			&& altLateralSums[i + 1] >= (meanSum / 2)) {
		    // include an exclusive end (-> runStart <= i)
		    int runEnd = i;

		    int max = altLateralSums[runStart];
		    int j = runStart;

		    // leniently search for the local max

		    for (int k = runStart; k <= runEnd; k++) {
			if (altLateralSums[k] > max) {
			    max = altLateralSums[k];
			    j = k;
			}
		    }

		    bars[barCount2] = j;
		    barHeights2[barCount2] = max;
		    barCount2++;

		    if (barCount2 >= bars.length) {
			break;
		    }
		}
	    }

	    if (symbolCount(barCount2*2-1) == -1) {
		return false;
	    }

	} else if (symbology == BarCode.AUSTRALIAPOST) {

	    int maxSum2 = altLateralSums[0];
	    int countTotal2 = altLateralSums[0];

	    for (int i = 1; i < lateralSums.length; i++) {
		if (altLateralSums[i] > maxSum2) {
		    peak = i;
		    maxSum2 = altLateralSums[i];
		}
		countTotal2 += altLateralSums[i];
	    }

	    int meanSum2 = countTotal2 / lateralSums.length;

	    if (meanSum2 * 20 < maxSum2) {
		return false;
	    }

	    bars = new int[maxBars + 1];
	    barHeights2 = new int[maxBars + 1];
	    runStart = -1;

	    for (int i = 0; i < lateralSums.length - 1; i++) {
		if ((i == 0 || altLateralSums[i - 1] < (meanSum2 / 2))
			&& (altLateralSums[i] >= (meanSum2 / 2))) {
		    runStart = i;
		}
		if (altLateralSums[i] >= (meanSum2 / 2)
			&& altLateralSums[i + 1] < (meanSum2 / 2)
			|| i == lateralSums.length - 2
			&& altLateralSums[i + 1] >= (meanSum2 / 2)) {
		    // include an exclusive end (-> runStart <= i)
		    int runEnd = i;

		    int max = altLateralSums[runStart];
		    int j = runStart;

		    // leniently search for the local max

		    for (int k = runStart; k <= runEnd; k++) {
			if (altLateralSums[k] > max) {
			    max = altLateralSums[k];
			    j = k;
			}
		    }

		    bars[barCount2] = j;
		    barHeights2[barCount2] = max;

		    barCount2++;
		    if (barCount2 >= bars.length) {
			break;
		    }
		}
	    }

	    if (symbolCount(barCount2*2-1) == -1) {
		return false;
	    }

	} else if (symbology == BarCode.INTELLIGENTMAIL) {

	    maxSum = altLateralSums[0];
	    countTotal = altLateralSums[0];

	    for (int i = 1; i < lateralSums.length; i++) {
		if (altLateralSums[i] > maxSum) {
		    peak = i;
		    maxSum = altLateralSums[i];
		}
		countTotal += altLateralSums[i];
	    }

	    meanSum = countTotal / lateralSums.length;

	    if (meanSum * 20 < maxSum) {
		return false;
	    }

	    bars = new int[maxBars + 1];
	    barHeights2 = new int[maxBars + 1];
	    runStart = -1;

	    for (int i = 0; i < lateralSums.length - 1; i++) {
		if ((i == 0 || altLateralSums[i - 1] < (meanSum / 2))
			&& (altLateralSums[i] >= (meanSum / 2))) {
		    runStart = i;
		}
		if (altLateralSums[i] >= (meanSum / 2)
			&& altLateralSums[i + 1] < (meanSum / 2)
			|| i == lateralSums.length - 2
			&& altLateralSums[i + 1] >= (meanSum / 2)) {
		    // include an exclusive end (-> runStart <= i)
		    int runEnd = i;

		    int max = altLateralSums[runStart];
		    int j = runStart;

		    // leniently search for the local max

		    for (int k = runStart; k <= runEnd; k++) {
			if (altLateralSums[k] > max) {
			    max = altLateralSums[k];
			    j = k;
			}
		    }

		    bars[barCount2] = j;
		    barHeights2[barCount2] = max;

		    barCount2++;
		    if (barCount2 >= bars.length) {
			break;
		    }
		}
	    }

	    if (symbolCount(barCount2*2-1) == -1) {
		return false;
	    }

	}

	StringBuffer code = new StringBuffer();

	int sum = 0;

	// POSTNET, PLANET and RM4SCC decode exactly as in decodeRegion, with the same ratio tests,
	// weights and checks.
	if ((symbology == BarCode.POSTNET) || (symbology == BarCode.PLANET)) {

	    for (int i = 1; i + 5 < barCount; i += 5) {

		int best = 0;
		int second = 0;

		if (symbology == BarCode.POSTNET) {
		    // the two highest bars carry the value
		    int tallest = 0;
		    for (int j = 0; j < 5; j++) {
			if (barHeights[i + j] > tallest) {
			    best = j;
			    tallest = barHeights[i + j];
			}
		    }
		    tallest = 0;
		    for (int j = 0; j < 5; j++) {
			if (j != best && barHeights[i + j] > tallest) {
			    second = j;
			    tallest = barHeights[i + j];
			}
		    }
		    for (int j = 0; j < 5; j++) {
			if (j == best || j == second) {
			    continue;
			}
			if (barHeights[i + second] 
				    < ((3 * barHeights[i + j]) / 2)) {
			    return false;
			}
		    }
		} else if (symbology == BarCode.PLANET) {
		    // the two lowest bars carry the value
		    int max = Integer.MAX_VALUE;
		    for (int j = 0; j < 5; j++) {
			if (barHeights[i + j] < max) {
			    best = j;
			    max = barHeights[i + j];
			}
		    }
		    max = Integer.MAX_VALUE;
		    for (int j = 0; j < 5; j++) {
			if (j != best && barHeights[i + j] < max) {
			    second = j;
			    max = barHeights[i + j];
			}
		    }
		    for (int j = 0; j < 5; j++) {
			if (j == best || j == second) {
			    continue;
			}
			if (barHeights[i + second] 
				    > ((2 * barHeights[i + j]) / 3)) {
			    return false;
			}
		    }
		}

		int result = 4 - best;
		if (result == 3) {
		    result = 4;
		} else if (result == 4) {
		    result = 7;
		}

		int lr = 4 - second;
		if (lr == 3) {
		    lr = 4;
		} else if (lr == 4) {
		    lr = 7;
		}

		result += lr;
		if (result == 11) {
		    result = 0;
		}

		sum += result;

		if (i < barCount - 6) {
		    code.append((char) ('0' + result));
		}
	    }

	    if (sum % 10 != 0) {
		return false;
	    }

	} else if (symbology == BarCode.RM4SCC) {

	    int sum2 = 0;

	    for (int group = 1; group + 4 < barCount; group += 4) {

		int best = 0;
		int second = 0;
		int tallest = 0;

		// barHeights belong to the first half, barHeights2 to the
		// second half of the bars

		for (int j = 0; j < 4; j++) {
		    if (barHeights[group + j] > tallest) {
			best = j;
			tallest = barHeights[group + j];
		    }
		}

		tallest = 0;

		for (int j = 0; j < 4; j++) {
		    if (j == best) {
			continue;
		    }
		    if (barHeights[group + j] > tallest) {
			second = j;
			tallest = barHeights[group + j];
		    }
		}

		for (int j = 0; j < 4; j++) {
		    if (j == best || j == second) {
			continue;
		    }
		    if (barHeights[group + second] 
				    < ((3 * barHeights[group + j]) / 2)) {
			return false;
		    }
		}

		int hi = 3 - best;
		int lo = 3 - second;

		if (hi == 3) {
		    hi = 4;
		}
		if (lo == 3) {
		    lo = 4;
		}

		int result = hi + lo;
		sum += result;

		int best2 = 0;
		int second2 = 0;
		tallest = 0;

		for (int j = 0; j < 4; j++) {
		    if (barHeights2[group + j] > tallest) {
			best2 = j;
			tallest = barHeights2[group + j];
		    }
		}

		tallest = 0;

		for (int j = 0; j < 4; j++) {
		    if (j == best2) {
			continue;
		    }
		    if (barHeights2[group + j] > tallest) {
			second2 = j;
			tallest = barHeights2[group + j];
		    }
		}

		for (int j = 0; j < 4; j++) {
		    if (j == best2 || j == second2) {
			continue;
		    }
		    if (barHeights2[group + second2] 
				    < ((3 * barHeights2[group + j]) / 2)) {
			return false;
		    }
		}

		int hi2 = 3 - best2;
		int lo2 = 3 - second2;

		if (hi2 == 3) {
		    hi2 = 4;
		}
		if (lo2 == 3) {
		    lo2 = 4;
		}

		int lr = hi2 + lo2;
		sum2 += lr;

		int symbol = (result - 1) * 6 + lr - 1;
		char c;

		if (symbol < 10) {
		    c = (char) ('0' + symbol);
		} else {
		    c = (char) ('A' + symbol - 10);
		}

		if (group < barCount - 5) {
		    code.append(c);
		} else {
		    // the last group checks both sums modulo 6
		    int rest = sum - result;
		    int rest2 = sum2 - lr;
		    sum = rest % 6;
		    if (sum == 0) {
			sum = 6;
		    }
		    sum2 = rest2 % 6;
		    if (sum2 == 0) {
			sum2 = 6;
		    }
		    if (sum != result || sum2 != lr) {
			return false;
		    }
		}

	    }

	} else if (symbology == BarCode.AUSTRALIAPOST) {

	    // Unlike decodeRegion, each profile here gets thresholds from its own end bars.
	    if (barCount2 != barCount) {
		return false;
	    }

	    // Make some thresholds:
	    int threshL = (barHeights[0] + barHeights[1]) / 2;
	    int threshH = (barHeights[barCount - 1] + barHeights[barCount - 2]) / 2;

	    // the second half uses 3/4 of the summed end heights
	    int threshL2 = (barHeights2[0] + barHeights2[1]) * 3 / 4;
	    // Example: second-profile end bars of 40 and 44 give 84 * 3 / 4 = 63, one and a half times
	    // their mean, whereas the first profile uses the plain mean of its end pair.
	    int threshH2 = (barHeights2[barCount - 1] + barHeights2[barCount - 2]) * 3 / 4;

	    int[] bitbuffer = new int[barCount];

	    for (int i = 0; i < barCount; i++) {
		int threshold1 = (threshL * (barCount - i) + threshH * i) / barCount;
		int threshold2 = (threshL2 * (barCount - i) + threshH2 * i) / barCount;
		int cur = 3;
		if (barHeights[i] > threshold1) {
		    cur -= 2;
		}
		if (barHeights2[i] > threshold2) {
		    cur -= 1;
		}
		bitbuffer[i] = cur;
	    }

	    code = decodeWithVariant(bitbuffer);
	    if (code == null) {
		return false;
	    }

	} else {

	    // Only Intelligent Mail gets here, since symbolCount rejects every other symbology
	    // earlier, and it fixes both bar counts at 65, the number of rows in patternTable.
	    if (barCount != barCount2) {
		return false;
	    }

	    // Make some thresholds: 3/4 of the highest bar

	    int maxHeight = 0;

	    for (int i = 0; i < barCount; i++) {
		if (barHeights[i] > maxHeight) {
		    maxHeight = barHeights[i];
		}
	    }

	    // A bar counts as set when taller than 3/4 of the tallest bar in its own profile; a
	    // tallest bar of 80 gives a threshold of 60.
	    int barThreshold = maxHeight * 3 / 4;

	    // Intelligent Mail spreads bits over ten 13 bit symbols. patternTable gives, for each bar
	    // index, the symbol letter and bit for each half.
	    int[] bitbuffer = new int[10];

	    for (int i = 0; i < barCount; i++) {
		if (barHeights[i] > barThreshold) {
		    // Each set bar ORs one bit into one of ten 13-bit entries: the letter minus 'A'
		    // selects the entry (0..9) and the number selects the bit.
		    bitbuffer[patternTable[i][2] - 'A'] |= (1 << patternTable[i][3]);
		}
	    }

	    maxHeight = 0;

	    for (int i = 0; i < barCount; i++) {
		if (barHeights2[i] > maxHeight) {
		    maxHeight = barHeights2[i];
		}
	    }

	    barThreshold = maxHeight * 3 / 4;

	    for (int i = 0; i < barCount; i++) {
		if (barHeights2[i] > barThreshold) {
		    bitbuffer[patternTable[i][0] - 'A']
			|= (1 << patternTable[i][1]);
		}
	    }

	    // A null result means a symbol with an invalid bit count or a failed checkCrc, and rejects
	    // the region.
	    code = decodeBigNumber(bitbuffer);
	    if (code == null) {
		return false;
	    }

	}

	synchronized (getPending()) {
	    getPending().add(new BarCode(code.toString(), -1, -1, left, right,
		getSymbology(), host));
	}
	return true;
    }

    // widens both rectangles so that the whole bar length is sampled
    private boolean expandRectangles(Rectangle leftRec, Rectangle rightRec, int direction,
	    int[] runs, int leftBw, int rightBw) {

	// Intelligent Mail uses the quiet-zone search instead of fixed growth, and its result decides
	// whether tryLink continues.
	if (symbology == BarCode.INTELLIGENTMAIL) {
	    return extendToQuietZone(leftRec, rightRec, direction, runs, leftBw, rightBw);
	}

	if (direction != 90 && direction != 270) {

	    // Fixed growth by twice the rectangle size: widths triple, toward smaller x for 360 and
	    // toward larger x otherwise. Example: width 10 becomes 30.
	    int leftGrow = leftRec.width * 2;
	    int rightGrow = rightRec.width * 2;

	    if (direction == 360) {
		leftRec.x -= leftGrow;
		rightRec.x -= rightGrow;
	    }

	    leftRec.width += leftGrow;
	    rightRec.width += rightGrow;

	    // RM4SCC and Australia Post grow once more by the same amount, toward smaller x for 180,
	    // so width 10 ends at 50.
	    if (symbology == BarCode.RM4SCC || symbology == BarCode.AUSTRALIAPOST
		|| symbology == BarCode.INTELLIGENTMAIL) {
		if (direction == 180) {
		    leftRec.x -= leftGrow;
		    rightRec.x -= rightGrow;
		}
		leftRec.width += leftGrow;
		rightRec.width += rightGrow;

	    }
	} else {

	    // The vertical case grows heights the same way: toward smaller y for 90 first and, for the
	    // two-profile symbologies, toward smaller y again for 270.
	    int leftGrow = leftRec.height * 2;
	    int rightGrow = rightRec.height * 2;

	    if (direction == 90) {
		leftRec.y -= leftGrow;
		rightRec.y -= rightGrow;
	    }

	    leftRec.height += leftGrow;
	    rightRec.height += rightGrow;

	    if (symbology == BarCode.RM4SCC || symbology == BarCode.AUSTRALIAPOST
		|| symbology == BarCode.INTELLIGENTMAIL) {
		if (direction == 270) {
		    leftRec.y -= leftGrow;
		    rightRec.y -= rightGrow;
		}
		leftRec.height += leftGrow;
		rightRec.height += rightGrow;
	    }

	}

	return true;
    }

    // moves outwards on both sides until fewer than 8 transitions are met;
    // fails if no such quiet zone is found in reach
    private boolean extendToQuietZone(Rectangle leftRec, Rectangle rightRec, int direction,
	    int[] runs, int leftBw, int rightBw) {

	if (direction != 90 && direction != 270) {

	    // The reach is 9/129 of the span between the rectangles, searched in about ten steps.
	    // Example: span 258 gives maxShift 18 and step 2. Spans under 29 give maxShift 0 or 1,
	    // which the first step already reaches, so the search fails for them.
	    int maxShift = Math.abs(rightRec.y + rightRec.height - leftRec.y) * 9 / 129;
	    int step = maxShift / 10 + 1;

	    int rightShift = 0;
	    // The probe line moves past the right edges one step at a time until countRunsAlong
	    // reports fewer than 8 runs or the shift reaches maxShift. The shift is at least one step,
	    // even when the first line would already be quiet.
	    do {
		rightShift += step;
	    } while (reader.countRunsAlong(leftRec.x + leftRec.width + rightShift, leftRec.y,
		rightRec.x + rightRec.width + rightShift, rightRec.y + rightRec.height,
		runs, leftBw, rightBw) >= 8 && rightShift < maxShift);

	    // Reaching maxShift counts as failure, even when that last probe was quiet.
	    if (rightShift >= maxShift) {
		return false;
	    }

	    // The same search runs past the left edges, moving the probe toward smaller x.
	    int leftShift = 0;
	    do {
		leftShift += step;
	    } while (reader.countRunsAlong(leftRec.x - leftShift, leftRec.y,
		rightRec.x - leftShift, rightRec.y + rightRec.height,
		runs, leftBw, rightBw) >= 8 && leftShift < maxShift);

	    if (leftShift >= maxShift) {
		return false;
	    }

	    // Both rectangles widen by both shifts and move left by leftShift, so they run from
	    // leftShift before the old left edge to rightShift past the old right edge.
	    leftRec.width += rightShift + leftShift;
	    rightRec.width += rightShift + leftShift;
	    leftRec.x -= leftShift;
	    rightRec.x -= leftShift;
	} else {

	    // The vertical case searches above the top edges and below the bottom edges with the same
	    // reach, step and failure rule, then grows the heights and moves the rectangles up by
	    // topShift.
	    int maxShift = Math.abs(rightRec.x + rightRec.width - leftRec.x) * 9 / 129;
	    int step = maxShift / 10 + 1;

	    int topShift = 0;
	    do {
		topShift += step;
	    } while (reader.countRunsAlong(leftRec.x, leftRec.y - topShift,
		rightRec.x + rightRec.width, rightRec.y - topShift,
		runs, leftBw, rightBw) >= 8 && topShift < maxShift);

	    if (topShift >= maxShift) {
		return false;
	    }

	    int bottomShift = 0;
	    do {
		bottomShift += step;
	    } while (reader.countRunsAlong(leftRec.x, leftRec.y + leftRec.height + bottomShift,
		rightRec.x + rightRec.width, rightRec.y + rightRec.height + bottomShift,
		runs, leftBw, rightBw) >= 8 && bottomShift < maxShift);

	    if (bottomShift >= maxShift) {
		return false;
	    }

	    leftRec.height += topShift + bottomShift;
	    rightRec.height += topShift + bottomShift;
	    leftRec.y -= topShift;
	    rightRec.y -= topShift;
	}

	return true;
    }

    /**
     * Decodes the 4-state values of Australia Post, after a Reed-Solomon check, into text. Returns
     * null when the correction fails or the header does not match bitbuffer.length.
     */
    private StringBuffer decodeWithVariant(int[] bitbuffer) {

	// three 4-state values form one Reed-Solomon symbol, the last four
	// symbols are check symbols

	int length = (bitbuffer.length - 4) / 3;

	// Example: 37 values give (37 - 4) / 3 = 11 symbols, 7 data and 4 check; 52 give 16 and 67
	// give 21. The symbols start at index 2, so 37 values use indices 2..34.
	ReedSolomonDecoder rs = new ReedSolomonDecoder(BarCode.AUSTRALIAPOST);

	int[] symbols = new int[length];

	for (int i = 0; i < length; i++) {
	    // Each symbol reads three 4-state values as base-4 digits, most significant first: 1, 2, 3
	    // give 16 + 8 + 3 = 27.
	    symbols[i] = bitbuffer[i * 3 + 2] * 16 + bitbuffer[i * 3 + 3] * 4
		+ bitbuffer[i * 3 + 4];
	}

	// A negative result rejects. A positive one makes the code copy the returned symbols back into
	// bitbuffer, so every later read sees them; zero leaves bitbuffer as read.
	int result = rs.decodeBlock(symbols, length - 4, 4);

	if (result < 0) {
	    return null;
	}
	if (result > 0) {
	    for (int i = 0; i < length; i++) {
		bitbuffer[i * 3 + 2] = symbols[i] >> 4;
		bitbuffer[i * 3 + 3] = (symbols[i] >> 2) & 3;
		bitbuffer[i * 3 + 4] = symbols[i] & 3;
	    }
	}

	StringBuffer output = new StringBuffer();

	// The header is two base-3 pairs from indices 2..5, each appended as a number. Example: values
	// 0, 1, 0, 1 give 1 and 1, the text "11 " and header 11.
	int headerHigh = bitbuffer[2] * 3 + bitbuffer[3];
	int headerLow = bitbuffer[4] * 3 + bitbuffer[5];

	output.append(headerHigh);
	output.append(headerLow);
	output.append(' ');

	// the header selects the expected length and the start of the
	// trailing group

	int header = headerHigh * 10 + headerLow;
	int trailerStart = -1;
	int barCount = -1;

	// Each known header fixes the expected bar count and where the four trailing symbols start;
	// any other header, or a bar count that differs, returns null.
	switch (header) {
	    case 11:
	    case 87:
	    case 45:
	    case 92:
	    case 44:
		trailerStart = 23;
		barCount = 37;
		break;
	    case 59:
		trailerStart = 38;
		barCount = 52;
		break;
	    case 62:
		trailerStart = 53;
		barCount = 67;
		break;
	}

	if (trailerStart != -1 && bitbuffer.length == barCount) {

	    // Indices 6..21 form eight base-3 pairs, each appended as a number.
	    for (int i = 0; i < 8; i++) {
		output.append(bitbuffer[6 + i * 2] 
			* 3 + bitbuffer[6 + i * 2 + 1]);
	    }
	    output.append(' ');

	    // Only the longer layouts have a customer field. Its coding depends on the table: raw values
	    // for "B", base-3 digit pairs for "N" that stop at the first value above 9, and 6 bit
	    // alphabet indices for "C".
	    if (barCount == 52 || barCount == 67) {

		// Customer data starts at index 22 in both longer layouts; a table other than B, N or C
		// appends nothing but the separating space.
		if (australiaTable.equals("B")) {

		    int customerLength = (barCount == 52) ? 16 : 31;

		    for (int i = 0; i < customerLength; i++) {
			output.append(bitbuffer[22 + i]);
		    }

		} else if (australiaTable.equals("N")) {

		    int customerLength = (barCount == 52) ? 8 : 15;

		    for (int i = 0; i < customerLength; i++) {
			int x = bitbuffer[22 + i * 2] * 3
				+ bitbuffer[22 + i * 2 + 1];

			if (x > 9) {
			    break;
			}
			output.append(x);
		    }

		} else if (australiaTable.equals("C")) {

		    int customerLength = (barCount == 52) ? 5 : 10;

		    for (int i = 0; i < customerLength; i++) {
			int x = bitbuffer[22 + i * 3] * 16
				+ bitbuffer[22 + i * 3 + 1] * 4
				+ bitbuffer[22 + i * 3 + 2];
			// Three base-4 values give an index 0..63 into alphabet.
			output.append(alphabet[x]);
		    }

		}

		output.append(' ');
	    }

	    // The four trailing symbols from trailerStart are printed as two digits each, and for 37
	    // values they come from indices 23..34. Values under 10 get a leading zero, so 7 prints as
	    // "07".
	    for (int i = 0; i < 4; i++) {
		int x = bitbuffer[trailerStart + i * 3] * 16
			+ bitbuffer[trailerStart + i * 3 + 1] * 4
			+ bitbuffer[trailerStart + i * 3 + 2];
		if (x < 10) {
		    output.append('0');
		}
		output.append(x);
	    }

	} else {
	    return null;
	}

	return output;
    }

    /**
     * Turns ten 13-bit entries into a digit string of 20, 25, 29 or 31 characters, or returns null
     * on an invalid bit count or a failed checkCrc. Each entry becomes a codeword through
     * combinationIndex; the codewords are folded into one large number, which is split into 20
     * leading digits and an optional trailing number.
     */
    private StringBuffer decodeBigNumber(int[] bitbuffer) {

	int[] codewords = new int[10];

	int invBitSum = 0;
	int invMask = 1;

	// every symbol has 2 or 5 of 13 bits set, or 11 or 8 when it is
	// stored inverted

	for (int k = 0; k < codewords.length; k++) {
	    // Counts the set bits among the low 13 bits of the entry.
	    int mask = 1;
	    int bitsSet = 0;
	    for (int i = 0; i < 13; i++) {
		if ((bitbuffer[k] & mask) != 0) {
		    bitsSet++;
		}
		mask <<= 1;
	    }
	    // A symbol with 8 or 11 bits set is the inverse of a 5 or 2 bit symbol. It is flipped back,
	    // and its position is recorded as a bit of invBitSum, which checkCrc verifies later.
	    if (bitsSet == 8 || bitsSet == 11) {
		// Example: an entry with 11 bits set is flipped to one with 2, and flipping entry 3 adds 8
		// to invBitSum.
		bitbuffer[k] ^= 8191;
		invBitSum += invMask;
		bitsSet = 13 - bitsSet;
	    } else if (bitsSet != 5 && bitsSet != 2) {
		return null;
	    }
	    invMask <<= 1;
	    codewords[k] = combinationIndex(bitbuffer[k], bitsSet);
	}

	// A first codeword of 659 or more is reduced by 659 and sets bit 10 of invBitSum (1024), the
	// bit after the ten entry bits.
	if (codewords[0] >= 659) {
	    codewords[0] -= 659;
	    invBitSum += 1024;
	}

	// The last codeword is halved with integer division before it enters the number.
	codewords[9] /= 2;

	BitVector value = new BitVector(codewords[0]);

	// The number is built in mixed radix: value starts as codewords[0], becomes value * 1365 +
	// codewords[k] for k = 1..8, then value * 636 + codewords[9].
	BitVector radix = new BitVector(21 * 65);

	for (int k = 1; k < 9; k++) {
	    value = value.multiply(radix).addShifted(new BitVector(codewords[k]), 0);
	}

	value = value.multiply(new BitVector(636))
	    .addShifted(new BitVector(codewords[9]), 0);
	if (value.checkCrc(invBitSum) == false) {
	    return null;
	}

	char[] digits = new char[20];

	for (int i = 0; i < 20; i++) {
	    digits[i] = '0';
	}

	BitVector d[] = new BitVector[2];

	d[0] = value;

	// Eighteen divisions by 10 fill digits[19] down to digits[2], then one by 5 gives digits[1]
	// and one by 10 gives digits[0]; d[0] carries the quotient forward and d[1] supplies the
	// digit.
	for (int i = 0; i < 18; i++) {
	    d = d[0].divmod(10);
	    digits[19 - i] = (char) ('0'
		+ d[1].getLowNibble());
	}

	d = d[0].divmod(5);
	digits[1] = (char) ('0'
	    + d[1].getLowNibble());
	d = d[0].divmod(10);
	digits[0] = (char) ('0'
	    + d[1].getLowNibble());

	// the remaining value selects the length of the trailing number

	long rest = d[0].toLong();
	long number;
	int numberLength;

	// Example: rest 100050 falls in the middle range and gives number 49 with nine trailing
	// digits, "000000049"; rest 1 gives five zeros, and rest 0 adds nothing.
	if (rest >= 1000100001L) {
	    number = rest - 1000100001L;
	    numberLength = 11;
	} else if (rest >= 100001L) {
	    number = rest - 100001L;
	    numberLength = 9;
	} else if (rest >= 1L) {
	    number = rest - 1L;
	    numberLength = 5;
	} else {
	    number = 0L;
	    numberLength = 0;
	}

	char[] altCode = new char[20 + numberLength];

	// altCode starts as all '0', so the trailing number is right-aligned with leading zeros after
	// the first 20 digits.
	for (int i = 0; i < altCode.length; i++) {
	    altCode[i] = '0';
	}

	for (int i = 0; i < 20; i++) {
	    altCode[i] = digits[i];
	}

	String numberText = "" + number;

	if (numberLength > 0) {
	    for (int i = 0; i < numberText.length(); i++) {
		altCode[altCode.length - 1 - i] = numberText.charAt(numberText.length() - 1 - i);
	    }
	}

	StringBuffer output = new StringBuffer();

	for (int i = 0; i < altCode.length; i++) {
	    output.append(altCode[i]);
	}

	return output;
    }

    /**
     * Maps a 13 bit pattern with bitsSet bits set to its index, scanning all 8192 values in
     * ascending order. A pattern and its bit-reversal share one slot pair: the smaller value gets
     * pairIndex and the mirrored one pairIndex+1. Self-mirrored patterns are numbered downward from
     * the top (selfIndex). Patterns with two bits set are offset by 1287. Returns -1 when pattern
     * has a different bit count.
     */
    private int combinationIndex(int pattern, int bitsSet) {
	int pairIndex = 0;

	// Self-mirrored patterns count down from 77 (two bits) or 1286 (five bits) while pairs count
	// up from 0; offset starts two-bit results at 1287, one past the largest five-bit starting
	// value.
	int selfIndex = (bitsSet == 2) ? 77 : 1286;
	int offset = (bitsSet == 2) ? 1287 : 0;

	for (int i = 0; i < 8192; i++) {
	    // Values with a different bit count are skipped, so indices count only patterns with
	    // exactly bitsSet bits.
	    int bits = 0;
	    int mask = 1;
	    for (int j = 0; j < 13; j++) {
		if ((i & mask) != 0) {
		    bits++;
		}
		mask <<= 1;
	    }
	    if (bits != bitsSet) {
		continue;
	    }

	    // bit-reversed 13 bit value
	    int reversed = 0;
	    int x = i;
	    // i is below 8192, so reversing 16 bits puts its 13 bits in the top positions, and
	    // shifting right by 3 leaves the 13-bit mirror. Example: i = 1 gives 0x8000, then 0x1000,
	    // which is bit 12.
	    for (int j = 0; j < 16; j++) {
		reversed = ((reversed << 1) | (x & 1));
		x >>= 1;
	    }

	    int mirror = reversed >> 3;
	    // A value whose mirror is smaller was already numbered when that mirror came up in the
	    // scan, so it is skipped here.
	    if (!(mirror >= i)) {
		continue;
	    }

	    if (!(i != mirror)) {
		if (i == pattern) {
		    return offset + selfIndex;
		} else {
		    selfIndex--;
		}
	    } else {
		// Example with two bits: 3 is the first such value and its mirror is 6144, so 3 maps to
		// 1287 and 6144 to 1288.
		if (i == pattern) {
		    return offset + pairIndex;
		}
		pairIndex++;

		if (mirror == pattern) {
		    return offset + pairIndex;
		}
		pairIndex++;
	    }
	}
	return -1;
    }

}
