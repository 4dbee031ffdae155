/*
 * Reads Code 93 rows: scanLine finds start and stop characters along a row, and tryLink decodes a
 * full row of start, data and stop characters into a code list passed to getOrCreateSeq.
 * decodeCharacter turns a group of run widths into module counts by carrying rounding error from
 * element to element, retrying with other roundings until the packed widths hit a code in the
 * wanted range. decodeText checks the two modulo-47 check characters when hasChecksum is set, then
 * maps codes to text, including the shifted Full ASCII characters.
 */
package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses Code 93 images.
 */
class Code93Reader extends SegmentBuilder {
	private static final boolean DEBUG = false;

	/**
	 * Ordinary characters have six elements spanning 9 modules; the stop pattern has seven
	 * elements spanning 10 modules.
	 */
	private static final int PATTERN_WIDTH = 6;
	private static final int START_CODE = 47;
	private static final int STOP_CODE = 48;
	/**
	 * Index in this table is the character code: 0-46 data, 47 start and 48 stop, each stored as
	 * its element widths written as decimal digits.
	 */
	private static final int[] patterns = {131112, 111213, 111312, 111411, 121113, 121212, 121311,
			111114, 131211, 141111, 211113, 211212, 211311, 221112, 221211, 231111, 112113, 112212,
			112311, 122112, 132111, 111123, 111222, 111321, 121122, 131121, 212112, 212211, 211122,
			211221, 221121, 222111, 112122, 112221, 122121, 123111, 121131, 311112, 311211, 321111,
			112131, 113121, 211131, 121221, 312111, 311121, 122211, 111141, 1111411};

	private static HashMap patternLookup = null;
	static {
		patternLookup = new HashMap();
		for (int index = 0; index < patterns.length; index++) {
			patternLookup.put(new Integer(patterns[index]), new Integer(index));
		}
	}

	private boolean hasChecksum;
	/**
	 * Divisor for the quiet-zone tests in scanLine, so it must not be zero.
	 */
	private int quietZoneMode;

	Code93Reader(DebugOverlay debug, int threadCount, boolean hasChecksum, int quietZoneMode) {
		super(debug, threadCount);
		this.hasChecksum = hasChecksum;
		this.quietZoneMode = quietZoneMode;
	}

	@Override
	int getSymbology() {
		return BarCode.CODE93;
	}

	@Override
	int symbolCount(int runCount) {
		// A row is start (6) + n data (6 each) + stop (7) = 6n + 13 runs, so runCount % 6 == 1,
		// and runCount / 6 = n + 2 counts start and stop too; 19 runs means one data character.
		return (runCount >= (1 + PATTERN_WIDTH * 3) && runCount % PATTERN_WIDTH == 1) ? (runCount / PATTERN_WIDTH)
						: -1;
	}

	@Override
	boolean allowsWholeReadingVote() {
		return hasChecksum;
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
	final int scanLine(int x, int y, int runCount, int counters[], int direction,
			int threshold, int threadIndex) {
		// The window always starts on an odd index and moves by two, keeping the same element
		// parity.
		int start = (counters[0] == 0) ? 3 : 1;
		int barWidth = counters[start];
		for (int index = 1; index < PATTERN_WIDTH; index++) {
			barWidth += counters[start + index];
		}
		int bestWidth = Integer.MAX_VALUE;
		// Example: a 90-pixel window (10 pixels per module) with quietZoneMode 2 gives divisor 4,
		// so a left quiet zone must be wider than 22 pixels.
		int quietDivisor = 2 * quietZoneMode;
		int[] scaled = new int[7];
		int[] widths = new int[7];
		int[] residue = new int[7];
		// Slide a window of PATTERN_WIDTH elements over the counters, two elements at a time.
		for (; start + PATTERN_WIDTH <= runCount; barWidth -=
						(counters[start] + counters[start + 1]), start += 2, barWidth +=
										(counters[start + PATTERN_WIDTH - 2] + counters[start
														+ PATTERN_WIDTH - 1])) {
			int value;
			// No quiet zone before the window, or a wide element after it, makes this a stop
			// candidate and skips the start test.
			if ((start != 1 && counters[start - 1] <= barWidth / quietDivisor)
							|| counters[start + PATTERN_WIDTH] >= barWidth / 2) {
				// The stop test decodes seven elements at 10 modules, and the element after them
				// must be wide or the last run.
				if (counters[start - 1] < barWidth * 2 / 3
								&& (start + PATTERN_WIDTH + 1 == runCount - 1 || counters[start
												+ PATTERN_WIDTH + 1] > barWidth / quietDivisor)) {
					value = decodeCharacter(counters, start, PATTERN_WIDTH + 1, 10, STOP_CODE,
									STOP_CODE, scaled, widths, residue);
					if (value == STOP_CODE) {
						obtainRegion(x, y, counters, start, PATTERN_WIDTH + 1, direction,
										value, false, threshold, threadIndex);
						if (barWidth < bestWidth) {
							bestWidth = barWidth;
						}
					}
				}
				continue;
			}
			// Start candidates decode six elements at 9 modules and must give exactly START_CODE.
			value = decodeCharacter(counters, start, PATTERN_WIDTH, 9, START_CODE, START_CODE,
							scaled, widths, residue);
			if (value == START_CODE) {
				obtainRegion(x, y, counters, start, PATTERN_WIDTH, direction, value,
								true, threshold, threadIndex);
				if (barWidth < bestWidth) {
					bestWidth = barWidth;
				}
			}
		}
		// Narrowest matching window width, or Integer.MAX_VALUE when nothing matched.
		return bestWidth;
	}

	@Override
	boolean tryLink(int runCount, int counters[], EdgeSegment leftSegment,
					EdgeSegment rightSegment, ArrayList rowSums, HashMap rowCounts) {
		int x = 0;
		int rowPhase = 0;
		int[] scaled = new int[7];
		int[] widths = new int[7];
		int[] residue = new int[7];
		ArrayList candidate = new ArrayList();
		while (true) {
			int value;
			// x and rowPhase advance before the check, but a failed start ends the row anyway.
			if (rowPhase == 0) { // Start character
				value = decodeCharacter(counters, x, PATTERN_WIDTH, 9, START_CODE, START_CODE,
								scaled, widths, residue);
				rowPhase++;
				x += PATTERN_WIDTH;
				if (value == START_CODE) {
					candidate.clear();
					candidate.add(new Integer(value));
				} else {
					break;
				}
			} else if (runCount - x > PATTERN_WIDTH + 1) { // Data character
				value = decodeCharacter(counters, x, PATTERN_WIDTH, 9, 0, START_CODE - 1, scaled,
								widths, residue);
				x += PATTERN_WIDTH;
				rowPhase++;
				if (value >= 0 && value <= (START_CODE - 1)) {
					candidate.add(new Integer(value));
				} else {
					// A bad character still takes a slot so later characters keep their positions.
					candidate.add(new Integer(0xFFFF)); // Invalid digit
				}
			} else { // Stop character, which must end the row
				value = decodeCharacter(counters, x, PATTERN_WIDTH + 1, 10, STOP_CODE,
								STOP_CODE, scaled, widths, residue);
				if (value == STOP_CODE) {
					candidate.add(new Integer(value));
				} else {
					break;
				}
				// The stop must end exactly at the last run; if it decodes anywhere else the row
				// is rejected.
				if (x == runCount - (PATTERN_WIDTH + 1)) {
					getOrCreateSeq(candidate, -1, -1, leftSegment, rightSegment);
					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Index 0 is the start and the last three are two checks and the stop. Data weights run 1-20
	 * from the right for the first check and 1-15 over data plus that check for the second.
	 * Example 47,10,C,K,48: C = 10 × 1 = 10, then K = 10 × 1 + 10 × 2 = 30.
	 */
	private boolean checksumValid(String string) {
		int locationFactor = 1;
		int sum = 0;
		for (int index = string.length() - 4; index > 0; index--) {
			sum += string.charAt(index) * locationFactor;
			if (++locationFactor > 20) {
				locationFactor = 1;
			}
		}
		if (sum % 47 != string.charAt(string.length() - 3)) {
			return false;
		}
		locationFactor = 1;
		sum = 0;
		for (int index = string.length() - 3; index > 0; index--) {
			sum += string.charAt(index) * locationFactor;
			if (++locationFactor > 15) {
				locationFactor = 1;
			}
		}
		return (sum % 47 != string.charAt(string.length() - 2)) ? false : true;
	}

	/**
	 * modules is the width the group spans, so widths[i] = modules × counter / sum is that
	 * element's size in modules. The remainder carries to the next element; an element rounds up
	 * when the remainder exceeds half of sum or the quotient is zero, so every element is at least
	 * one module.
	 */
	private final int decodeCharacter(int counters[], int offset, int length, int modules,
					int minCode, int maxCode, int scaled[], int widths[], int residue[]) {
		int sum = 0;
		for (int index = 0; index < length; index++) {
			// Example counters 9,31,11,10,10,19 (sum 90) at 9 modules: 81 rounds up to 1 carrying
			// -9, 270 gives 3, then 99, 99 and 99+81 give 1,1,1,2, so the pattern is 131112, code
			// 0.
			scaled[index] = modules * counters[offset + index];
			sum += counters[offset + index];
		}
		for (int index = 0; index < length; index++) {
			widths[index] = scaled[index];
		}
		for (int index = 0; index < length; index++) {
			int value = widths[index] / sum;
			int rest = widths[index] % sum;
			if (value == 0 || rest > sum / 2) {
				value++;
				rest -= sum;
			}
			residue[index] = rest;
			if (index < length - 1) {
				widths[index + 1] += rest;
			}
			widths[index] = value;
		}
		int pattern = 0;
		int value = -1;
		for (int index = 0; index < length; index++) {
			pattern = pattern * 10 + widths[index];
		}
		Object entry = patternLookup.get(new Integer(pattern));
		if (entry != null) {
			value = ((Integer) entry).intValue();
		}
		if (value >= minCode && value <= maxCode) {
			return value;
		}
		// Second try: the element with the largest residue, ignoring the last, is rounded the
		// opposite way from the first pass.
		int maxErrorIndex = 0;
		int maxError = Math.abs(residue[0]);
		for (int index = 1; index < length - 1; index++) {
			if (Math.abs(residue[index]) > maxError) {
				maxError = Math.abs(residue[index]);
				maxErrorIndex = index;
			}
		}
		for (int index = 0; index < length; index++) {
			widths[index] = scaled[index];
		}
		for (int index = 0; index < length; index++) {
			int width = widths[index] / sum;
			int rest = widths[index] % sum;
			if (width == 0) {
				width++;
				rest -= sum;
			} else if (index == maxErrorIndex) {
				if (rest <= sum / 2) {
					width++;
					rest -= sum;
				}
			} else {
				if (rest > sum / 2) {
					width++;
					rest -= sum;
				}
			}
			if (index < length - 1) {
				widths[index + 1] += rest;
			}
			widths[index] = width;
		}
		pattern = 0;
		value = -1;
		for (int index = 0; index < length; index++) {
			pattern = pattern * 10 + widths[index];
		}
		entry = patternLookup.get(new Integer(pattern));
		if (entry != null) {
			value = ((Integer) entry).intValue();
		}
		if (value >= minCode && value <= maxCode) {
			return value;
		}
		// Third try: the same rounding, but carrying error from the last element backward,
		// refilling residue.
		for (int index = 0; index < length; index++) {
			widths[index] = scaled[index];
		}
		for (int index = length - 1; index >= 0; index--) {
			int width = widths[index] / sum;
			int rest = widths[index] % sum;
			if (width == 0 || rest > sum / 2) {
				width++;
				rest -= sum;
			}
			residue[index] = rest;
			if (index > 0) {
				widths[index - 1] += rest;
			}
			widths[index] = width;
		}
		pattern = 0;
		value = -1;
		for (int index = 0; index < length; index++) {
			pattern = pattern * 10 + widths[index];
		}
		entry = patternLookup.get(new Integer(pattern));
		if (entry != null) {
			value = ((Integer) entry).intValue();
		}
		if (value >= minCode && value <= maxCode) {
			return value;
		}
		// Fourth try: flip the worst element of the backward pass, ignoring index 0.
		maxErrorIndex = length - 1;
		maxError = Math.abs(residue[length - 1]);
		for (int index = length - 1; index > 0; index--) {
			if (Math.abs(residue[index]) > maxError) {
				maxError = Math.abs(residue[index]);
				maxErrorIndex = index;
			}
		}
		for (int index = 0; index < length; index++) {
			widths[index] = scaled[index];
		}
		for (int index = length - 1; index >= 0; index--) {
			int width = widths[index] / sum;
			int rest = widths[index] % sum;
			if (width == 0) {
				width++;
				rest -= sum;
			} else if (index == maxErrorIndex) {
				if (rest <= sum / 2) {
					width++;
					rest -= sum;
				}
			} else {
				if (rest > sum / 2) {
					width++;
					rest -= sum;
				}
			}
			if (index > 0) {
				widths[index - 1] += rest;
			}
			widths[index] = width;
		}
		pattern = 0;
		value = -1;
		for (int index = 0; index < length; index++) {
			pattern = pattern * 10 + widths[index];
		}
		entry = patternLookup.get(new Integer(pattern));
		if (entry != null) {
			value = ((Integer) entry).intValue();
		}
		if (value >= minCode && value <= maxCode) {
			return value;
		}
		// -1 when none of the four roundings gives a code in range.
		return -1;
	}

	/** Full ASCII: row A-Z, column by shift: (+) lower case, (/) punctuation, (%), ($) control. */
	private static final char[][] alphabet = {"a!\033\001".toCharArray(), "b\"\034\002".toCharArray(),
			"c#\035\003".toCharArray(), "d$\036\004".toCharArray(), "e%\037\005".toCharArray(),
			"f&;\006".toCharArray(), "g'<\007".toCharArray(), "h(=\b".toCharArray(), "i)>\t".toCharArray(),
			"j*?\n".toCharArray(), "k+[\013".toCharArray(), "l,\\\f".toCharArray(), "m-]\r".toCharArray(),
			"n.^\016".toCharArray(), "o/_\017".toCharArray(), "p0{\020".toCharArray(), "q1|\021".toCharArray(),
			"r2}\022".toCharArray(), "s3~\023".toCharArray(), "t4\177\024".toCharArray(),
			"u5\000\025".toCharArray(), "v6@\026".toCharArray(), "w7`\027".toCharArray(),
			"x8\177\030".toCharArray(), "y9\177\031".toCharArray(), "z:\177\032".toCharArray()};

	@Override
	String decodeText(String string) {
		// A failed check makes the whole reading null.
		if (hasChecksum && !checksumValid(string)) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		// -1 means no pending shift; otherwise it is the alphabet column for the next character.
		int phase = -1;
		int end = hasChecksum ? 3 : 1; // Strip the check characters (when verified) and the stop
		// character.
		for (int index = 1; index < string.length() - end; index++) {
			int v = string.charAt(index);
			if (phase != -1) {
				// A shifted value must be A-Z (10-35); any other value ends the shift and is
				// itself dropped.
				if (v < 10 || v >= 36) {
					phase = -1;
				} else {
					v -= 10;
					buffer.append(alphabet[v][phase]);
					phase = -1;
				}
				continue;
			}
			if (v < 10) {
				buffer.append((char) ('0' + v));
			} else if (v < 36) {
				buffer.append((char) ('A' + v - 10));
			} else if (v == 36) {
				buffer.append('-');
			} else if (v == 37) {
				buffer.append('.');
			} else if (v == 38) {
				buffer.append(' ');
			} else if (v == 39) {
				buffer.append('$');
			} else if (v == 40) {
				buffer.append('/');
			} else if (v == 41) {
				buffer.append('+');
			} else if (v == 42) {
				buffer.append('%');
			} else if (v == 43) {
				// Codes 43-46 choose columns 3 down to 0 and output nothing on their own.
				phase = 3;
			} else if (v == 44) {
				phase = 2;
			} else if (v == 45) {
				phase = 1;
			} else if (v == 46) {
				// Values above 46, such as the 0xFFFF placeholder from tryLink, add nothing.
				phase = 0;
			}
		}
		return new String(buffer);
	}

}
