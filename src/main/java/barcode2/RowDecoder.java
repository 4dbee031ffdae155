package barcode2;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

class RowDecoder extends SegmentBuilder {

    private static final boolean debugEnabled = false;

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
    int getStrategy() {
	return symbology;
    }

    @Override
    boolean isComplete() {
	return true;
    }

    @Override
    double getScaleX() {
	return 0.0;
    }

    @Override
    double getScaleY() {
	return 0.0;
    }

    @Override
    protected boolean isStrictMode() {
	return true;
    }

    @Override
    int lookupLevel(int length) {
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
    String log(String s) {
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
     * Slides an 8 crossing window two crossings at a time, so it stays in step with bar and gap
     * pairs. Each window that matches a start or stop pattern goes to obtainRegion. Returns the
     * smallest per-crossing width found, or Integer.MAX_VALUE when nothing matches.
     */
    @Override
    final int scanLine(int x, int y, int length, int[] crossings,
	int direction, int threshold, int level) {

	int codeLen = 8;
	// When crossings[0] is 0, the first real segment is at index 3. Otherwise it is at index 1.
	int openX = crossings[0] == 0 ? 3 : 1;

	// width of the current window of crossings

	int patternWidth = crossings[openX];
	for (int i = 1; i < codeLen; i++) {
	    patternWidth += crossings[openX + i];
	}

	int patternHeightHigh = Integer.MAX_VALUE;
	int lapse = 2 * quietZoneMode;

	// crossings[openX + codeLen + 1] is read below, so the window must end before length - 1.
	while (openX + codeLen + 1 < length) {

	    // a) is the window preceded by a big gap and followed by a small one?
	    // b) is the window preceded by a small gap and followed by a big one?

	    if (openX == 1 || crossings[openX - 1] > 
				(patternWidth / lapse)) {
		if (crossings[openX + codeLen] < (patternWidth / 4)) {
		    int ret = matchPattern(crossings, openX, codeLen, 0);
		    if (ret > 0) {
			obtainRegion(x, y, crossings, openX,
			    codeLen, direction, ret, true,
			    threshold, level);

			if (patternWidth / codeLen < patternHeightHigh) {
			    patternHeightHigh = (patternWidth / codeLen);
			}
		    }
		}
	    }

	    // The end side uses one crossing more than the window and needs a wide gap after it. When
	    // the window reaches the last crossing, no gap check is made.
	    if (crossings[openX - 1] < (patternWidth / 4) && 
	       ((openX + codeLen + 1 == length - 1) || 
		(crossings[openX + codeLen + 1]) >
		((patternWidth + crossings[openX + codeLen]) / lapse))) {
		int ret = matchPattern(crossings, openX, codeLen + 1, 0);
		if (ret > 0) {
		    obtainRegion(x, y, crossings, openX,
			codeLen + 1, direction, ret, false,
			threshold, level);
		}
	    }

	    // Keeps patternWidth as the running sum over the shifted window, with no full rescan.
	    patternWidth -= crossings[openX];
	    patternWidth -= crossings[openX + 1];
	    openX += 2;
	    patternWidth += crossings[openX + codeLen - 2];
	    patternWidth += crossings[openX + codeLen - 1];
	}

	return patternHeightHigh;
    }

    // checks whether 8 crossings starting at openX look like evenly spaced bars

    private final int matchPattern(int[] segments, int openX, 
				   int codeLen, int lookAheadThreshLow) {

	int s1 = segments[openX + 0] + segments[openX + 1];
	int s2 = segments[openX + 2] + segments[openX + 3];
	int s3 = segments[openX + 4] + segments[openX + 5];
	int s4 = segments[openX + 6] + segments[openX + 7];

	// reject segments longer than 20% of the total

	int patternHeightHigh = s1 + s2 + s3 + s4;

	for (int i = openX; i < openX + 8; i++) {
	    if (segments[i] > (patternHeightHigh / 5)) {
		return 0;
	    }
	}

	int m1 = segments[openX + 1] + segments[openX + 2];
	int m2 = segments[openX + 3] + segments[openX + 4];
	int m3 = segments[openX + 5] + segments[openX + 6];

	int ch = patternHeightHigh * 7 / 32;
	int cl = patternHeightHigh * 11 / 32;

	// every pair of neighbouring segments must lie between 7/32 and
	// 11/32 of the total

	if ((s1 < cl) && (s1 > ch)
	    && (s2 < cl) && (s2 > ch)
	    && (s3 < cl) && (s3 > ch)
	    && (s4 < cl) && (s4 > ch)
	    && (m1 < cl) && (m1 > ch)
	    && (m2 < cl) && (m2 > ch)
	    && (m3 < cl) && (m3 > ch)) {
	    return 1;
	}

	return 0;
    }

    /**
     * Samples across the bars along the region between left and right and counts dark pixels for
     * each step. From those counts it finds the bars and decodes them by symbology. Adds a BarCode
     * and returns true only when the bar count and checksums fit.
     */
    boolean decodeRegion(int criticalThresh, int[] inseamCrossings, 
			EdgeSegment left, EdgeSegment right) {

	int leftBw = left.getBwBound();
	int rightBw = right.getBwBound();

	// the threshold starts at the left bound and is interpolated when
	// the bounds differ
	criticalThresh = leftBw;

	// When the two bounds are equal, the threshold stays fixed. Otherwise it is interpolated
	// linearly for each step z.
	int criticalThreshBw = (rightBw == leftBw) ? 1 : 0;

	Rectangle leftInsets = new Rectangle(left.getBox());
	Rectangle rightInsets = new Rectangle(right.getBox());

	Rectangle origLeftInsets = null;
	Rectangle origRightInsets = null;

	int path = left.getDirection();

	int[] lateralSums;
	int[] altLateralSums = null;

	if (path != 90 && path != 270) {

	    // extend the rectangles to catch the quiet zone

	    int intervalX = 2 * leftInsets.width;

	    // RM4SCC, Australia Post and Intelligent Mail also count a second window, extended toward the
	    // other side, in altLateralSums.
	    if (symbology == BarCode.RM4SCC || symbology == BarCode.AUSTRALIAPOST || symbology == BarCode.INTELLIGENTMAIL) {
		origLeftInsets = new Rectangle(leftInsets);
		origRightInsets = new Rectangle(rightInsets);
	    }

	    if (path == 360) {
		leftInsets.x -= intervalX;
	    }
	    leftInsets.width += intervalX;
	    if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {
		origLeftInsets.width += intervalX;
		if (path == 180) {
		    origLeftInsets.x -= intervalX;
		}
	    }

	    int rightIntervalX = 2 * rightInsets.width;

	    if (path == 360) {
		rightInsets.x -= rightIntervalX;
	    }
	    rightInsets.width += rightIntervalX;
	    if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {
		origRightInsets.width += rightIntervalX;
		if (path == 180) {
		    origRightInsets.x -= rightIntervalX;
		}
	    }

	    int sampleX = leftInsets.y;

	    if (path == 360) {
		sampleX += leftInsets.height;
	    }

	    int inseamsHeight = java.lang.Math.abs(rightInsets.y + rightInsets.height
					    - leftInsets.y) + 2;

	    // The count arrays have one slot more than the loop fills, so the last slot stays 0 and
	    // ends any trailing bar.
	    lateralSums = new int[inseamsHeight+1];

	    if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {
		altLateralSums = new int[inseamsHeight+1];
	    }

	    for (int z = 0; z < inseamsHeight; z++) {

		if (criticalThreshBw == 0) {
		    criticalThresh = rightBw
			+ ((leftBw - rightBw) * (inseamsHeight - z))
			/ inseamsHeight;
		}

		// measure within the upper and lower bounds

		int hfs = rightInsets.x
		    + ((leftInsets.x - rightInsets.x) * (inseamsHeight - z))
		    / inseamsHeight;

		int hfe = rightInsets.x + rightInsets.width
		    + ((leftInsets.x + leftInsets.width
		    - rightInsets.x - rightInsets.width) * (inseamsHeight - z))
		    / inseamsHeight;

		for (int u = hfs; u < hfe; u++) {
		    if (reader.getPixel(u,
			sampleX + ((path == 360) ? (-z) : z)) < criticalThresh) {
			lateralSums[z]++;
		    }
		}

		if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {

		    hfs = origRightInsets.x
			+ ((origLeftInsets.x - origRightInsets.x) 
				* (inseamsHeight - z)) / inseamsHeight;
		    hfe = origRightInsets.x + origRightInsets.width
			+ ((origLeftInsets.x + origLeftInsets.width
				- origRightInsets.x - origRightInsets.width) 
				* (inseamsHeight - z)) / inseamsHeight;

		    for (int u = hfs; u < hfe; u++) {

			int v = reader.getPixel(
			    u, sampleX
			    + ((path == 360) ? (-z)
			    : z));

			if (v < criticalThresh) {
			    altLateralSums[z]++;
			}
		    }
		}
	    }
	} else {

	    int intervalY = 2 * leftInsets.height;

	    if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {
		origLeftInsets = new Rectangle(leftInsets);
		origRightInsets = new Rectangle(rightInsets);
	    }

	    if (path == 90) {
		leftInsets.y -= intervalY;
	    }
	    leftInsets.height += intervalY;
	    if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {
		origLeftInsets.height += intervalY;
		if (path == 270) {
		    origLeftInsets.y -= intervalY;
		}
	    }

	    int rightIntervalY = 2 * rightInsets.height;

	    if (path == 90) {
		rightInsets.y -= rightIntervalY;
	    }
	    rightInsets.height += rightIntervalY;
	    if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {
		origRightInsets.height += rightIntervalY;
		if (path == 270) {
		    origRightInsets.y -= rightIntervalY;
		}
	    }

	    int sampleY = leftInsets.x;

	    if (path == 270) {
		sampleY += leftInsets.width;
	    }

	    int inseamsWidth = java.lang.Math.abs(rightInsets.x + rightInsets.width
		- leftInsets.x) + 2;

	    lateralSums = new int[inseamsWidth+1];

	    if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {
		altLateralSums = new int[inseamsWidth+1];
	    }

	    for (int z = 0; z < inseamsWidth; z++) {

		if (criticalThreshBw == 0) {
		    criticalThresh = rightBw
			+ ((leftBw - rightBw) * (inseamsWidth - z))
			/ inseamsWidth;
		}

		int vfs = rightInsets.y
		    + ((leftInsets.y - rightInsets.y) * (inseamsWidth - z))
		    / inseamsWidth;

		int vfe = rightInsets.y + rightInsets.height
		    + ((leftInsets.y + leftInsets.height
		    - rightInsets.y - rightInsets.height) * (inseamsWidth - z))
		    / inseamsWidth;

		for (int u = vfs; u < vfe; u++) {
		    if (reader.getPixel(
			sampleY + ((path == 90) ? z : (-z)),
			u) < criticalThresh) {
			lateralSums[z]++;
		    }
		}

		if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {

		    vfs = origRightInsets.y
			+ ((origLeftInsets.y - origRightInsets.y) 
				* (inseamsWidth - z)) / inseamsWidth;
		    vfe = origRightInsets.y + origRightInsets.height
			+ ((origLeftInsets.y + origLeftInsets.height
				- origRightInsets.y - origRightInsets.height) 
				* (inseamsWidth - z)) / inseamsWidth;

		    for (int u = vfs; u < vfe; u++) {
			int v = reader.getPixel(
			    sampleY
			    + ((path == 90) ? z : (-z)),
			    u);
			if (v < criticalThresh) {
			    altLateralSums[z]++;
			}
		    }
		}
	    }
	}

	int maxSum = lateralSums[0];
	int peekX = 0;
	int scanDepth = lateralSums[0];

	for (int i = 1; i < lateralSums.length; i++) {
	    if (lateralSums[i] > maxSum) {
		peekX = i;
		maxSum = lateralSums[i];
	    }
	    scanDepth += lateralSums[i];
	}

	int meanSum = scanDepth / lateralSums.length;

	// A peak over 20 times the mean marks the profile as unusable.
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
	int nr = 0;
	int x = -1;

	// A bar is a run of counts at or above half the mean. Its position is the highest point of the
	// run. A run that reaches the end of the array is closed at the last index.
	for (int i = 0; i < lateralSums.length - 1; i++) {

	    if ((i == 0 || lateralSums[i - 1] < (meanSum / 2))
		&& (lateralSums[i] >= (meanSum / 2))) {
		x = i;
	    }

	    if (!(lateralSums[i] >= (meanSum / 2)
		&& lateralSums[i + 1] < (meanSum / 2))) {
		if (!(i == lateralSums.length - 2
		    && lateralSums[i + 1] >= (meanSum / 2))) {
		    continue;
		}
	    }

	    // include an exclusive end (-> x <= i)

	    int xx = i;
	    int max = lateralSums[x];
	    int j = x;

	    // leniently search for the local max

	    for (int ax = x; ax <= xx; ax++) {
		if (lateralSums[ax] > max) {
		    max = lateralSums[ax];
		    j = ax;
		}
	    }

	    bars[nr] = j;
	    barHeights[nr] = max;
	    nr++;

	    // The bars array is sized maxBars+1. Collection stops once it is full.
	    if (nr >= bars.length) {
		break;
	    }
	}

	// nr bars give 2*nr-1 crossings. The count must match a length known to lookupLevel.
	if (lookupLevel(nr*2-1) == -1) {
	    return false;
	}

	int nr2 = 0;

	int[] barHeights2 = null;

	if ((symbology == BarCode.RM4SCC) || (symbology == BarCode.AUSTRALIAPOST) || (symbology == BarCode.INTELLIGENTMAIL)) {

	    int maxSum2 = altLateralSums[0];
	    int scanDepth2 = altLateralSums[0];

	    for (int i = 1; i < lateralSums.length; i++) {
		if (altLateralSums[i] > maxSum2) {
		    peekX = i;
		    maxSum2 = altLateralSums[i];
		}
		scanDepth2 += altLateralSums[i];
	    }

	    int meanSum2 = scanDepth2 / lateralSums.length;

	    if (meanSum2 * 20 < maxSum2) {
		return false;
	    }

	    bars = new int[maxBars + 1];
	    barHeights2 = new int[maxBars + 1];
	    x = -1;

	    for (int i = 0; i < lateralSums.length - 1; i++) {
		if ((i == 0 || altLateralSums[i - 1] < (meanSum2 / 2))
			&& (altLateralSums[i] >= (meanSum2 / 2))) {
		    x = i;
		}
		if (altLateralSums[i] >= (meanSum2 / 2)
			&& altLateralSums[i + 1] < (meanSum2 / 2)
			|| i == lateralSums.length - 2
			&& altLateralSums[i + 1] >= (meanSum2 / 2)) {
		    // include an exclusive end (-> x <= i)
		    int xx = i;

		    int max = altLateralSums[x];
		    int j = x;

		    // leniently search for the local max

		    for (int ax = x; ax <= xx; ax++) {
			if (altLateralSums[ax] > max) {
			    max = altLateralSums[ax];
			    j = ax;
			}
		    }

		    bars[nr2] = j;
		    barHeights2[nr2] = max;
		    nr2++;

		    if (nr2 >= bars.length) {
			break;
		    }
		}
	    }

	    if (lookupLevel(nr2*2-1) == -1) {
		return false;
	    }
	}

	StringBuffer code = new StringBuffer();

	int sum = 0;

	if ((symbology == BarCode.POSTNET) || (symbology == BarCode.PLANET)) {
	    // Groups of 5 bars after the first bar. The last group is the check digit and is only
	    // added to sum. The sum of all values must be divisible by 10.
	    for (int i = 1; i + 5 < nr; i += 5) {

		int best = 0;
		int mn = 0;

		if (symbology == BarCode.POSTNET) {
		    // the two highest bars carry the value
		    int dep = 0;
		    for (int j = 0; j < 5; j++) {
			if (barHeights[i + j] > dep) {
			    best = j;
			    dep = barHeights[i + j];
			}
		    }
		    dep = 0;
		    for (int j = 0; j < 5; j++) {
			if (j != best && barHeights[i + j] > dep) {
			    mn = j;
			    dep = barHeights[i + j];
			}
		    }
		    for (int j = 0; j < 5; j++) {
			if (j == best || j == mn) {
			    continue;
			}
			if (barHeights[i + mn] 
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
			    mn = j;
			    max = barHeights[i + j];
			}
		    }
		    for (int j = 0; j < 5; j++) {
			if (j == best || j == mn) {
			    continue;
			}
			if (barHeights[i + mn] 
				    > ((2 * barHeights[i + j]) / 3)) {
			    return false;
			}
		    }
		}

		// Positions 0..4 map to the weights 7,4,2,1,0. Two weights make the digit, and 4+7 = 11
		// stands for 0. For example, positions 3 and 1 give 1+4 = 5.
		int result = 4 - best;
		if (result == 3) {
		    result = 4;
		} else if (result == 4) {
		    result = 7;
		}

		int lr = 4 - mn;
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

		if (i < nr - 6) {
		    code.append((char) ((int) '0' + result));
		}
	    }

	    if (sum % 10 != 0) {
		return false;
	    }

	} else if (symbology == BarCode.RM4SCC) {

	    int sum2 = 0;

	    for (int group = 1; group + 4 < nr; group += 4) {

		int best = 0;
		int mn = 0;
		int dep = 0;

		// barHeights belong to the first half, barHeights2 to the
		// second half of the bars

		for (int j = 0; j < 4; j++) {
		    if (barHeights[group + j] > dep) {
			best = j;
			dep = barHeights[group + j];
		    }
		}

		dep = 0;

		for (int j = 0; j < 4; j++) {
		    if (j == best) {
			continue;
		    }
		    if (barHeights[group + j] > dep) {
			mn = j;
			dep = barHeights[group + j];
		    }
		}

		for (int j = 0; j < 4; j++) {
		    if (j == best || j == mn) {
			continue;
		    }
		    if (barHeights[group + mn] 
				    < ((3 * barHeights[group + j]) / 2)) {
			return false;
		    }
		}

		// Positions map to the weights 4,2,1,0. A pair sum of 1..6 from each half gives one symbol
		// (result-1)*6 + (lr-1), shown as 0-9 or A-Z.
		int hi = 3 - best;
		int lo = 3 - mn;

		if (hi == 3) {
		    hi = 4;
		}
		if (lo == 3) {
		    lo = 4;
		}

		int result = hi + lo;
		sum += result;

		int best2 = 0;
		int mn2 = 0;
		dep = 0;

		for (int j = 0; j < 4; j++) {
		    if (barHeights2[group + j] > dep) {
			best2 = j;
			dep = barHeights2[group + j];
		    }
		}

		dep = 0;

		for (int j = 0; j < 4; j++) {
		    if (j == best2) {
			continue;
		    }
		    if (barHeights2[group + j] > dep) {
			mn2 = j;
			dep = barHeights2[group + j];
		    }
		}

		for (int j = 0; j < 4; j++) {
		    if (j == best2 || j == mn2) {
			continue;
		    }
		    if (barHeights2[group + mn2] 
				    < ((3 * barHeights2[group + j]) / 2)) {
			return false;
		    }
		}

		int hi2 = 3 - best2;
		int lo2 = 3 - mn2;

		if (hi2 == 3) {
		    hi2 = 4;
		}
		if (lo2 == 3) {
		    lo2 = 4;
		}

		int lr = hi2 + lo2;
		sum2 += lr;

		int ax = (result - 1) * 6 + lr - 1;
		char c;

		if (ax < 10) {
		    c = (char) ((int) '0' + ax);
		} else {
		    c = (char) ((int) 'A' + ax - 10);
		}

		if (group < nr - 5) {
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

	    if (nr2 != nr) {
		return false;
	    }

	    // thresholds interpolated between both ends of the second half
	    int threshL = (barHeights2[0] + barHeights2[1]) / 2;
	    // These thresholds come from barHeights2 alone and are applied to both halves.
	    int threshH = (barHeights2[nr - 1] + barHeights2[nr - 2]) / 2;

	    int[] bitbuffer = new int[nr];

	    for (int i = 0; i < nr; i++) {
		int threshold = (threshL * (nr - i) + threshH * i) / nr;
		int cur = 3;
		if (barHeights[i] > threshold) {
		    cur -= 2;
		}
		if (barHeights2[i] > threshold) {
		    cur -= 1;
		}
		// The 4-state value is 3 minus 2 for a tall first half and minus 1 for a tall second half,
		// giving 0..3.
		bitbuffer[i] = cur;
	    }

	    code = decodeWithVariant(bitbuffer);
	    if (code == null) {
		return false;
	    }
	}

	synchronized (getPending()) {
	    getPending().add(new BarCode(code.toString(), -1, -1, left, right,
		getStrategy(), host));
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
	    EdgeSegment right, ArrayList links, HashMap nextLevels) {

	int leftBw = left.getBwBound();
	int rightBw = right.getBwBound();
	int axThres = leftBw;

	int criticalThreshBw = (rightBw == leftBw) ? 1 : 0;
	int direction = left.getDirection();

	Rectangle leftRec = new Rectangle(left.getBox());
	Rectangle rightRec = new Rectangle(right.getBox());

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

	    int leftX = leftRec.y;

	    if (direction == 360) {
		leftX += leftRec.height;
	    }

	    int inseamsHeight = Math.abs(rightRec.y + rightRec.height
		- leftRec.y) + 2;

	    lateralSums = new int[inseamsHeight + 1];

	    if (altMode) {
		altLateralSums = new int[inseamsHeight + 1];
	    }

	    double slope = 0.0;
	    double intercept = 0.0;

	    if (symbology == BarCode.INTELLIGENTMAIL) {
		// fit a line through the dark pixels to locate the split point
		LinearRegression fit = new LinearRegression();
		for (int z = 0; z < inseamsHeight; z++) {

		    if (criticalThreshBw == 0) {
			axThres = rightBw + ((leftBw - rightBw)
			    * (inseamsHeight - z))
			    / inseamsHeight;
		    }

		    int hfs = rightRec.x
			+ ((leftRec.x - rightRec.x) * (inseamsHeight - z))
			/ inseamsHeight;

		    int hfe = rightRec.x + rightRec.width
			+ ((leftRec.x + leftRec.width
			- rightRec.x - rightRec.width) * (inseamsHeight - z))
			/ inseamsHeight;

		    for (int u = hfs; u < hfe; u++) {
			if (reader.getPixel(u,
			    leftX + ((direction == 180) ? z : (-z))) < axThres) {
			    fit.addSample(z, u);
			}
		    }
		}
		slope = fit.slope();
		intercept = fit.intercept();
	    }

	    for (int z = 0; z < inseamsHeight; z += 1) {

		if (criticalThreshBw == 0) {
		    axThres = rightBw + ((leftBw - rightBw)
			* (inseamsHeight - (z)))
			/ inseamsHeight;
		}

		int hfs = rightRec.x
		    + ((leftRec.x - rightRec.x) * (inseamsHeight - (z)))
		    / inseamsHeight;

		int hfe = rightRec.x + rightRec.width
		    + ((leftRec.x + leftRec.width
		    - rightRec.x - rightRec.width) * (inseamsHeight - (z)))
		    / inseamsHeight;

		// The value -2147483647 never equals a pixel coordinate, so single-row formats never
		// switch to the second array.
		int hfd = altMode ? ((hfs + hfe) / 2) : -2147483647;

		if (symbology == BarCode.INTELLIGENTMAIL) {
		    hfd = (int) (slope * z + intercept);
		}

		int[] xTmp = lateralSums;

		// The row is scanned from hfe down to hfs, so pixels past the split go to altLateralSums.
		// Pixel hfe is included and hfs is not.
		for (int u = hfe; u > hfs; u--) {
		    if (u == hfd) {
			xTmp = altLateralSums;
		    }
		    if (reader.getPixel(u,
			leftX + ((direction == 360) ? (-z) : z)) < axThres) {
			if (z >= 0 && z <= xTmp.length - 1) {
			    xTmp[z]++;
			}
		    }
		}
	    }

	    // For the reversed direction the halves are swapped, so lateralSums always holds the same
	    // half of the bars.
	    if (direction == 360 && altMode) {
		int[] xTmp = altLateralSums;
		altLateralSums = lateralSums;
		lateralSums = xTmp;
	    }

	} else {

	    int leftX = leftRec.x;

	    if (direction == 270) {
		leftX += leftRec.width;
	    }

	    int inseamsWidth = Math.abs(rightRec.x + rightRec.width
		- leftRec.x) + 2;

	    lateralSums = new int[inseamsWidth + 1];

	    if (altMode) {
		altLateralSums = new int[inseamsWidth + 1];
	    }

	    double slope = 0.0;
	    double intercept = 0.0;

	    if (symbology == BarCode.INTELLIGENTMAIL) {
		// fit a line through the dark pixels to locate the split point
		LinearRegression fit = new LinearRegression();
		for (int z = 0; z < inseamsWidth; z++) {

		    if (criticalThreshBw == 0) {
			axThres = rightBw + ((leftBw - rightBw)
				* (inseamsWidth - z)) / inseamsWidth;
		    }

		    int vfs = rightRec.y + ((leftRec.y - rightRec.y) 
						* (inseamsWidth - z))
				/ inseamsWidth;

		    int vfe = rightRec.y + rightRec.height + ((leftRec.y + leftRec.height
			    - rightRec.y
			    - rightRec.height) * (inseamsWidth - z))
				/ inseamsWidth;

		    for (int u = vfs; u < vfe; u++) {
			if (reader.getPixel(
			    leftX + ((direction == 90) ? z : (-z)),
			    u) < axThres) {
			    fit.addSample(z, u);
			}
		    }
		}
		slope = fit.slope();
		intercept = fit.intercept();
	    }

	    for (int z = 0; z < inseamsWidth; z += 1) {

		if (criticalThreshBw == 0) {
		    axThres = rightBw + ((leftBw - rightBw)
			    * (inseamsWidth - (z))) / inseamsWidth;
		}

		int vfs = rightRec.y + ((leftRec.y - rightRec.y) 
						* (inseamsWidth - (z)))
				/ inseamsWidth;

		int vfe = rightRec.y + rightRec.height + ((leftRec.y + leftRec.height
			- rightRec.y
			- rightRec.height) * (inseamsWidth - (z)))
				/ inseamsWidth;

		int vfd = altMode ? ((vfs + vfe) / 2) : -2147483647;

		if (symbology == BarCode.INTELLIGENTMAIL) {
		    vfd = (int) (slope * z + intercept);
		}

		int[] xTmp = lateralSums;

		for (int u = vfs; u < vfe; u++) {

		    if (u == vfd) {
			xTmp = altLateralSums;
		    }

		    if (reader.getPixel(
			leftX
			+ ((direction == 90) 
				? z : (-z)),
			u) < axThres) {

			// follow the slope of the fitted line
			int offset = (int) ((u - vfd) * slope);

			// Counts are moved along the fitted slope and are kept only when the moved index stays
			// in range.
			if ((z + offset) >= 0 && (z + offset) <= xTmp.length - 1) 
			{
			    xTmp[z + offset]++;
			}
		    }
		}
	    }

	    if (direction == 270 && altMode) {
		int[] xTmp = altLateralSums;
		altLateralSums = lateralSums;
		lateralSums = xTmp;
	    }
	}

	int maxSum = lateralSums[0];
	int peekX = 0;
	int scanDepth = lateralSums[0];

	for (int i = 1; i < lateralSums.length; i++) {
	    if (lateralSums[i] > maxSum) {
		peekX = i;
		maxSum = lateralSums[i];
	    }
	    scanDepth += lateralSums[i];
	}

	int meanSum = scanDepth / lateralSums.length;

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
	int nr = 0;
	int x = -1;

	for (int i = 0; i < lateralSums.length - 1; i++) {
	    if ((i == 0 || lateralSums[i - 1] < (meanSum / 2))
		&& (lateralSums[i] >= (meanSum / 2))) {
		x = i;
	    }
	    if (!(lateralSums[i] >= (meanSum / 2)
		&& lateralSums[i + 1] < (meanSum / 2))) {
		if (!(i == lateralSums.length - 2
		    && lateralSums[i + 1] >= (meanSum / 2))) {
		    continue;
		}
	    }

	    // include an exclusive end (-> x <= i)

	    int xx = i;
	    int max = lateralSums[x];
	    int j = x;

	    // leniently search for the local max

	    for (int ax = x; ax <= xx; ax++) {
		if (lateralSums[ax] > max) {
		    max = lateralSums[ax];
		    j = ax;
		}
	    }

	    bars[nr] = j;
	    barHeights[nr] = max;
	    nr++;

	    if (nr >= bars.length) {
		break;
	    }
	}

	if (lookupLevel(nr*2-1) == -1) {
	    return false;
	}

	int nr2 = 0;

	int[] barHeights2 = null;

	if (symbology == BarCode.RM4SCC) {

	    maxSum = altLateralSums[0];
	    scanDepth = altLateralSums[0];

	    for (int i = 1; i < lateralSums.length; i++) {
		if (altLateralSums[i] > maxSum) {
		    peekX = i;
		    maxSum = altLateralSums[i];
		}
		scanDepth += altLateralSums[i];
	    }

	    meanSum = scanDepth / lateralSums.length;

	    if (meanSum * 20 < maxSum) {
		return false;
	    }

	    bars = new int[maxBars + 1];
	    barHeights2 = new int[maxBars + 1];
	    x = -1;

	    for (int i = 0; i < lateralSums.length - 1; i++) {
		if ((i == 0 || altLateralSums[i - 1] < (meanSum / 2))
			&& (altLateralSums[i] >= (meanSum / 2))) {
		    x = i;
		}
		if (altLateralSums[i] >= (meanSum / 2)
			&& altLateralSums[i + 1] < (meanSum / 2)
			|| i == lateralSums.length - 2
			&& altLateralSums[i + 1] >= (meanSum / 2)) {
		    // include an exclusive end (-> x <= i)
		    int xx = i;

		    int max = altLateralSums[x];
		    int j = x;

		    // leniently search for the local max

		    for (int ax = x; ax <= xx; ax++) {
			if (altLateralSums[ax] > max) {
			    max = altLateralSums[ax];
			    j = ax;
			}
		    }

		    bars[nr2] = j;
		    barHeights2[nr2] = max;
		    nr2++;

		    if (nr2 >= bars.length) {
			break;
		    }
		}
	    }

	    if (lookupLevel(nr2*2-1) == -1) {
		return false;
	    }

	} else if (symbology == BarCode.AUSTRALIAPOST) {

	    int maxSum2 = altLateralSums[0];
	    int scanDepth2 = altLateralSums[0];

	    for (int i = 1; i < lateralSums.length; i++) {
		if (altLateralSums[i] > maxSum2) {
		    peekX = i;
		    maxSum2 = altLateralSums[i];
		}
		scanDepth2 += altLateralSums[i];
	    }

	    int meanSum2 = scanDepth2 / lateralSums.length;

	    if (meanSum2 * 20 < maxSum2) {
		return false;
	    }

	    bars = new int[maxBars + 1];
	    barHeights2 = new int[maxBars + 1];
	    x = -1;

	    for (int i = 0; i < lateralSums.length - 1; i++) {
		if ((i == 0 || altLateralSums[i - 1] < (meanSum2 / 2))
			&& (altLateralSums[i] >= (meanSum2 / 2))) {
		    x = i;
		}
		if (altLateralSums[i] >= (meanSum2 / 2)
			&& altLateralSums[i + 1] < (meanSum2 / 2)
			|| i == lateralSums.length - 2
			&& altLateralSums[i + 1] >= (meanSum2 / 2)) {
		    // include an exclusive end (-> x <= i)
		    int xx = i;

		    int max = altLateralSums[x];
		    int j = x;

		    // leniently search for the local max

		    for (int ax = x; ax <= xx; ax++) {
			if (altLateralSums[ax] > max) {
			    max = altLateralSums[ax];
			    j = ax;
			}
		    }

		    bars[nr2] = j;
		    barHeights2[nr2] = max;

		    nr2++;
		    if (nr2 >= bars.length) {
			break;
		    }
		}
	    }

	    if (lookupLevel(nr2*2-1) == -1) {
		return false;
	    }

	} else if (symbology == BarCode.INTELLIGENTMAIL) {

	    maxSum = altLateralSums[0];
	    scanDepth = altLateralSums[0];

	    for (int i = 1; i < lateralSums.length; i++) {
		if (altLateralSums[i] > maxSum) {
		    peekX = i;
		    maxSum = altLateralSums[i];
		}
		scanDepth += altLateralSums[i];
	    }

	    meanSum = scanDepth / lateralSums.length;

	    if (meanSum * 20 < maxSum) {
		return false;
	    }

	    bars = new int[maxBars + 1];
	    barHeights2 = new int[maxBars + 1];
	    x = -1;

	    for (int i = 0; i < lateralSums.length - 1; i++) {
		if ((i == 0 || altLateralSums[i - 1] < (meanSum / 2))
			&& (altLateralSums[i] >= (meanSum / 2))) {
		    x = i;
		}
		if (altLateralSums[i] >= (meanSum / 2)
			&& altLateralSums[i + 1] < (meanSum / 2)
			|| i == lateralSums.length - 2
			&& altLateralSums[i + 1] >= (meanSum / 2)) {
		    // include an exclusive end (-> x <= i)
		    int xx = i;

		    int max = altLateralSums[x];
		    int j = x;

		    // leniently search for the local max

		    for (int ax = x; ax <= xx; ax++) {
			if (altLateralSums[ax] > max) {
			    max = altLateralSums[ax];
			    j = ax;
			}
		    }

		    bars[nr2] = j;
		    barHeights2[nr2] = max;

		    nr2++;
		    if (nr2 >= bars.length) {
			break;
		    }
		}
	    }

	    if (lookupLevel(nr2*2-1) == -1) {
		return false;
	    }

	}

	StringBuffer code = new StringBuffer();

	int sum = 0;

	if ((symbology == BarCode.POSTNET) || (symbology == BarCode.PLANET)) {

	    for (int i = 1; i + 5 < nr; i += 5) {

		int best = 0;
		int mn = 0;

		if (symbology == BarCode.POSTNET) {
		    // the two highest bars carry the value
		    int dep = 0;
		    for (int j = 0; j < 5; j++) {
			if (barHeights[i + j] > dep) {
			    best = j;
			    dep = barHeights[i + j];
			}
		    }
		    dep = 0;
		    for (int j = 0; j < 5; j++) {
			if (j != best && barHeights[i + j] > dep) {
			    mn = j;
			    dep = barHeights[i + j];
			}
		    }
		    for (int j = 0; j < 5; j++) {
			if (j == best || j == mn) {
			    continue;
			}
			if (barHeights[i + mn] 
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
			    mn = j;
			    max = barHeights[i + j];
			}
		    }
		    for (int j = 0; j < 5; j++) {
			if (j == best || j == mn) {
			    continue;
			}
			if (barHeights[i + mn] 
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

		int lr = 4 - mn;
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

		if (i < nr - 6) {
		    code.append((char) ((int) '0' + result));
		}
	    }

	    if (sum % 10 != 0) {
		return false;
	    }

	} else if (symbology == BarCode.RM4SCC) {

	    int sum2 = 0;

	    for (int group = 1; group + 4 < nr; group += 4) {

		int best = 0;
		int mn = 0;
		int dep = 0;

		// barHeights belong to the first half, barHeights2 to the
		// second half of the bars

		for (int j = 0; j < 4; j++) {
		    if (barHeights[group + j] > dep) {
			best = j;
			dep = barHeights[group + j];
		    }
		}

		dep = 0;

		for (int j = 0; j < 4; j++) {
		    if (j == best) {
			continue;
		    }
		    if (barHeights[group + j] > dep) {
			mn = j;
			dep = barHeights[group + j];
		    }
		}

		for (int j = 0; j < 4; j++) {
		    if (j == best || j == mn) {
			continue;
		    }
		    if (barHeights[group + mn] 
				    < ((3 * barHeights[group + j]) / 2)) {
			return false;
		    }
		}

		int hi = 3 - best;
		int lo = 3 - mn;

		if (hi == 3) {
		    hi = 4;
		}
		if (lo == 3) {
		    lo = 4;
		}

		int result = hi + lo;
		sum += result;

		int best2 = 0;
		int mn2 = 0;
		dep = 0;

		for (int j = 0; j < 4; j++) {
		    if (barHeights2[group + j] > dep) {
			best2 = j;
			dep = barHeights2[group + j];
		    }
		}

		dep = 0;

		for (int j = 0; j < 4; j++) {
		    if (j == best2) {
			continue;
		    }
		    if (barHeights2[group + j] > dep) {
			mn2 = j;
			dep = barHeights2[group + j];
		    }
		}

		for (int j = 0; j < 4; j++) {
		    if (j == best2 || j == mn2) {
			continue;
		    }
		    if (barHeights2[group + mn2] 
				    < ((3 * barHeights2[group + j]) / 2)) {
			return false;
		    }
		}

		int hi2 = 3 - best2;
		int lo2 = 3 - mn2;

		if (hi2 == 3) {
		    hi2 = 4;
		}
		if (lo2 == 3) {
		    lo2 = 4;
		}

		int lr = hi2 + lo2;
		sum2 += lr;

		int ax = (result - 1) * 6 + lr - 1;
		char c;

		if (ax < 10) {
		    c = (char) ((int) '0' + ax);
		} else {
		    c = (char) ((int) 'A' + ax - 10);
		}

		if (group < nr - 5) {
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

	    if (nr2 != nr) {
		return false;
	    }

	    // Make some thresholds:
	    int threshL = (barHeights[0] + barHeights[1]) / 2;
	    int threshH = (barHeights[nr - 1] + barHeights[nr - 2]) / 2;

	    // the second half uses 3/4 of the summed end heights
	    int threshL2 = (barHeights2[0] + barHeights2[1]) * 3 / 4;
	    int threshH2 = (barHeights2[nr - 1] + barHeights2[nr - 2]) * 3 / 4;

	    int[] bitbuffer = new int[nr];

	    for (int i = 0; i < nr; i++) {
		int threshold1 = (threshL * (nr - i) + threshH * i) / nr;
		int threshold2 = (threshL2 * (nr - i) + threshH2 * i) / nr;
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

	    if (nr != nr2) {
		return false;
	    }

	    // Make some thresholds: 3/4 of the highest bar

	    int maxHeight = 0;

	    for (int i = 0; i < nr; i++) {
		if (barHeights[i] > maxHeight) {
		    maxHeight = barHeights[i];
		}
	    }

	    int barThreshold = maxHeight * 3 / 4;

	    // Intelligent Mail spreads bits over ten 13 bit symbols. patternTable gives, for each bar
	    // index, the symbol letter and bit for each half.
	    int[] bitbuffer = new int[10];

	    for (int i = 0; i < nr; i++) {
		if (barHeights[i] > barThreshold) {
		    bitbuffer[patternTable[i][2] - 'A'] |= (1 << patternTable[i][3]);
		}
	    }

	    maxHeight = 0;

	    for (int i = 0; i < nr; i++) {
		if (barHeights2[i] > maxHeight) {
		    maxHeight = barHeights2[i];
		}
	    }

	    barThreshold = maxHeight * 3 / 4;

	    for (int i = 0; i < nr; i++) {
		if (barHeights2[i] > barThreshold) {
		    bitbuffer[patternTable[i][0] - 'A']
			|= (1 << patternTable[i][1]);
		}
	    }

	    code = decodeBigNumber(bitbuffer);
	    if (code == null) {
		return false;
	    }

	}

	synchronized (getPending()) {
	    getPending().add(new BarCode(code.toString(), -1, -1, left, right,
		getStrategy(), host));
	}
	return true;
    }

    // widens both rectangles so that the whole bar length is sampled
    private boolean expandRectangles(Rectangle leftRec, Rectangle rightRec, int direction,
	    int[] runs, int leftBw, int rightBw) {

	if (symbology == BarCode.INTELLIGENTMAIL) {
	    return extendToQuietZone(leftRec, rightRec, direction, runs, leftBw, rightBw);
	}

	if (direction != 90 && direction != 270) {

	    int dn = leftRec.width * 2;
	    int axFs = rightRec.width * 2;

	    if (direction == 360) {
		leftRec.x -= dn;
		rightRec.x -= axFs;
	    }

	    leftRec.width += dn;
	    rightRec.width += axFs;

	    // The two-row formats double the extension again, and toward the opposite side as well, so
	    // both halves of each bar are covered.
	    if (symbology == BarCode.RM4SCC || symbology == BarCode.AUSTRALIAPOST
		|| symbology == BarCode.INTELLIGENTMAIL) {
		if (direction == 180) {
		    leftRec.x -= dn;
		    rightRec.x -= axFs;
		}
		leftRec.width += dn;
		rightRec.width += axFs;

	    }
	} else {

	    int dn = leftRec.height * 2;
	    int axFs = rightRec.height * 2;

	    if (direction == 90) {
		leftRec.y -= dn;
		rightRec.y -= axFs;
	    }

	    leftRec.height += dn;
	    rightRec.height += axFs;

	    if (symbology == BarCode.RM4SCC || symbology == BarCode.AUSTRALIAPOST
		|| symbology == BarCode.INTELLIGENTMAIL) {
		if (direction == 270) {
		    leftRec.y -= dn;
		    rightRec.y -= axFs;
		}
		leftRec.height += dn;
		rightRec.height += axFs;
	    }

	}

	return true;
    }

    // moves outwards on both sides until fewer than 8 transitions are met;
    // fails if no such quiet zone is found in reach
    private boolean extendToQuietZone(Rectangle leftRec, Rectangle rightRec, int direction,
	    int[] runs, int leftBw, int rightBw) {

	if (direction != 90 && direction != 270) {

	    int maxShift = Math.abs(rightRec.y + rightRec.height - leftRec.y) * 9 / 129;
	    int step = maxShift / 10 + 1;

	    int rightShift = 0;
	    do {
		rightShift += step;
	    } while (reader.traceEdge(leftRec.x + leftRec.width + rightShift, leftRec.y,
		rightRec.x + rightRec.width + rightShift, rightRec.y + rightRec.height,
		runs, leftBw, rightBw) >= 8 && rightShift < maxShift);

	    if (rightShift >= maxShift) {
		return false;
	    }

	    int leftShift = 0;
	    do {
		leftShift += step;
	    } while (reader.traceEdge(leftRec.x - leftShift, leftRec.y,
		rightRec.x - leftShift, rightRec.y + rightRec.height,
		runs, leftBw, rightBw) >= 8 && leftShift < maxShift);

	    if (leftShift >= maxShift) {
		return false;
	    }

	    // Both rectangles keep their length and grow by the same amount, so the slanted sampling
	    // area stays parallel.
	    leftRec.width += rightShift + leftShift;
	    rightRec.width += rightShift + leftShift;
	    leftRec.x -= leftShift;
	    rightRec.x -= leftShift;
	} else {

	    int maxShift = Math.abs(rightRec.x + rightRec.width - leftRec.x) * 9 / 129;
	    int step = maxShift / 10 + 1;

	    int topShift = 0;
	    do {
		topShift += step;
	    } while (reader.traceEdge(leftRec.x, leftRec.y - topShift,
		rightRec.x + rightRec.width, rightRec.y - topShift,
		runs, leftBw, rightBw) >= 8 && topShift < maxShift);

	    if (topShift >= maxShift) {
		return false;
	    }

	    int bottomShift = 0;
	    do {
		bottomShift += step;
	    } while (reader.traceEdge(leftRec.x, leftRec.y + leftRec.height + bottomShift,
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

	ReedSolomonDecoder r = new ReedSolomonDecoder(BarCode.AUSTRALIAPOST);

	int[] a = new int[length];

	for (int i = 0; i < length; i++) {
	    a[i] = bitbuffer[i * 3 + 2] * 16 + bitbuffer[i * 3 + 3] * 4
		+ bitbuffer[i * 3 + 4];
	}

	// A negative result means the block is uncorrectable. A positive result means symbols were
	// corrected, so the 4-state values are rebuilt from a[] before they are read.
	int result = r.decodeBlock(a, length - 4, 4);

	if (result < 0) {
	    return null;
	}
	if (result > 0) {
	    for (int i = 0; i < length; i++) {
		bitbuffer[i * 3 + 2] = a[i] >> 4;
		bitbuffer[i * 3 + 3] = (a[i] >> 2) & 3;
		bitbuffer[i * 3 + 4] = a[i] & 3;
	    }
	}

	StringBuffer output = new StringBuffer();

	// Each header digit is two base-3 values. This assumes the two values fall in 0..2.
	int b9 = bitbuffer[2] * 3 + bitbuffer[3];
	int b10 = bitbuffer[4] * 3 + bitbuffer[5];

	output.append(b9);
	output.append(b10);
	output.append(' ');

	// the header selects the expected length and the start of the
	// trailing group

	int p3r = b9 * 10 + b10;
	int kwStart = -1;
	int kwEnd = -1;

	switch (p3r) {
	    case 11:
	    case 87:
	    case 45:
	    case 92:
	    case 44:
		kwStart = 23;
		kwEnd = 37;
		break;
	    case 59:
		kwStart = 38;
		kwEnd = 52;
		break;
	    case 62:
		kwStart = 53;
		kwEnd = 67;
		break;
	}

	// The header code must match the exact bar count, 37, 52 or 67. Otherwise there is no result.
	if (kwStart != -1 && bitbuffer.length == kwEnd) {

	    for (int i = 0; i < 8; i++) {
		output.append(bitbuffer[6 + i * 2] 
			* 3 + bitbuffer[6 + i * 2 + 1]);
	    }
	    output.append(' ');

	    // Only the longer layouts have a customer field. Its coding depends on the table: raw values
	    // for "B", base-3 digit pairs for "N" that stop at the first value above 9, and 6 bit
	    // alphabet indices for "C".
	    if (kwEnd == 52 || kwEnd == 67) {

		if (australiaTable.equals("B")) {

		    int p13r = (kwEnd == 52) ? 16 : 31;

		    for (int i = 0; i < p13r; i++) {
			output.append(bitbuffer[22 + i]);
		    }

		} else if (australiaTable.equals("N")) {

		    int p13r = (kwEnd == 52) ? 8 : 15;

		    for (int i = 0; i < p13r; i++) {
			int x = bitbuffer[22 + i * 2] * 3
				+ bitbuffer[22 + i * 2 + 1];

			if (x > 9) {
			    break;
			}
			output.append(x);
		    }

		} else if (australiaTable.equals("C")) {

		    int p13r = (kwEnd == 52) ? 5 : 10;

		    for (int i = 0; i < p13r; i++) {
			int x = bitbuffer[22 + i * 3] * 16
				+ bitbuffer[22 + i * 3 + 1] * 4
				+ bitbuffer[22 + i * 3 + 2];
			output.append(alphabet[x]);
		    }

		}

		output.append(' ');
	    }

	    // The trailing group is four 6 bit values, each printed as at least two digits.
	    for (int i = 0; i < 4; i++) {
		int x = bitbuffer[kwStart + i * 3] * 16
			+ bitbuffer[kwStart + i * 3 + 1] * 4
			+ bitbuffer[kwStart + i * 3 + 2];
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
     * Turns ten 13 bit symbols into a 20 digit tracking part and an optional routing number.
     * Returns null on a symbol with a bad bit count or on a failed checkCrc.
     */
    private StringBuffer decodeBigNumber(int[] bitbuffer) {

	int[] p = new int[10];

	int invBitSum = 0;
	int invMask = 1;

	// every symbol has 2 or 5 of 13 bits set, or 11 or 8 when it is
	// stored inverted

	for (int k = 0; k < p.length; k++) {
	    int mx = 1;
	    int l = 0;
	    for (int i = 0; i < 13; i++) {
		if ((bitbuffer[k] & mx) != 0) {
		    l++;
		}
		mx <<= 1;
	    }
	    // A symbol with 8 or 11 bits set is the inverse of a 5 or 2 bit symbol. It is flipped back,
	    // and its position is recorded as a bit of invBitSum, which checkCrc verifies later.
	    if (l == 8 || l == 11) {
		bitbuffer[k] ^= 8191;
		invBitSum += invMask;
		l = 13 - l;
	    } else if (l != 5 && l != 2) {
		return null;
	    }
	    invMask <<= 1;
	    p[k] = combinationIndex(bitbuffer[k], l);
	}

	// An index of 659 or more in the first symbol carries one extra flag, recorded as bit 10 of
	// invBitSum.
	if (p[0] >= 659) {
	    p[0] -= 659;
	    invBitSum += 1024;
	}

	// Only half the index range of the last symbol carries value.
	p[9] /= 2;

	// Builds a mixed-radix number: radix 21*65 for symbols 1 to 8, then 636 for the last symbol.
	BitVector bv = new BitVector(p[0]);

	BitVector mv = new BitVector(21 * 65);

	for (int k = 1; k < 9; k++) {
	    bv = bv.multiply(mv).addShifted(new BitVector(p[k]), 0);
	}

	bv = bv.multiply(new BitVector(636))
	    .addShifted(new BitVector(p[9]), 0);
	bv.toString();
	if (bv.checkCrc(invBitSum) == false) {
	    return null;
	}

	char[] digits = new char[20];

	for (int i = 0; i < 20; i++) {
	    digits[i] = '0';
	}

	BitVector d[] = new BitVector[2];

	d[0] = bv;

	// Takes 18 digits from the low end in base 10, then one digit in base 5, then one in base 10.
	// The result fills positions 19 down to 0.
	for (int i = 0; i < 18; i++) {
	    d = d[0].divmod(10);
	    digits[19 - i] = (char) ((int) '0'
		+ (int) d[1].getLowNibble());
	}

	d = d[0].divmod(5);
	digits[1] = (char) ((int) '0'
	    + (int) d[1].getLowNibble());
	d = d[0].divmod(10);
	digits[0] = (char) ((int) '0'
	    + (int) d[1].getLowNibble());

	new String(digits);

	// the remaining value selects the length of the trailing number

	long rest = d[0].toLong();
	long number;
	int numberLength;

	// The remaining value picks a routing length of 11, 9, 5 or 0 digits. Each range offset is
	// subtracted first. For example, rest = 100001 + 42 gives number 42, written right-aligned in
	// 9 digits as 000000042.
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

	for (int i = 0; i < altCode.length; i++) {
	    altCode[i] = '0';
	}

	for (int i = 0; i < 20; i++) {
	    altCode[i] = digits[i];
	}

	String numberText = "" + number;

	// The routing number is written into the tail from the right, so leading positions keep their
	// '0' fill.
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
     * Maps a 13 bit pattern with ideaCount bits set to its index, scanning all 8192 values in
     * ascending order. A pattern and its bit-reversal share one slot pair: the smaller value gets
     * d and the mirrored one d+1. Self-mirrored patterns are numbered downward from the top
     * (sLevel). Patterns with two bits set are offset by 1287. Returns -1 when dskill has a
     * different bit count.
     */
    private int combinationIndex(int dskill, int ideaCount) {
	int d = 0;

	int sLevel = (ideaCount == 2) ? 77 : 1286;
	int baseCounter = (ideaCount == 2) ? 1287 : 0;

	for (int i = 0; i < 8192; i++) {
	    int l = 0;
	    int mx = 1;
	    for (int j = 0; j < 13; j++) {
		if ((i & mx) != 0) {
		    l++;
		}
		mx <<= 1;
	    }
	    if (l != ideaCount) {
		continue;
	    }

	    // bit-reversed 13 bit value
	    int pp = 0;
	    int x = i;
	    for (int j = 0; j < 16; j++) {
		pp = ((pp << 1) | (x & 1));
		x >>= 1;
	    }

	    // The reversal runs over 16 bits, so shifting right by 3 drops the three extra low bits
	    // and leaves the 13 bit mirror of i.
	    int p = pp >> 3;
	    // Each mirrored pair is counted only once, when the loop reaches its smaller member.
	    if (!(p >= i)) {
		continue;
	    }

	    if (!(i != p)) {
		if (i == dskill) {
		    return baseCounter + sLevel;
		} else {
		    sLevel--;
		}
	    } else {
		if (i == dskill) {
		    return baseCounter + d;
		}
		d++;

		if (p == dskill) {
		    return baseCounter + d;
		}
		d++;
	    }
	}
	return -1;
    }

}
