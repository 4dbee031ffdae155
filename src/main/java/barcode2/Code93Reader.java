package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses Code 93 images.
 */
class Code93Reader extends SegmentBuilder {
	private static final boolean DEBUG = false;

	private static final int PATTERN_WIDTH = 6;
	private static final int CHECK_MARKER_A = 47;
	private static final int CHECK_MARKER_B = 48;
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

	private boolean inverted;
	private int narrowWidth;

	Code93Reader(DebugOverlay debug, int threshold, boolean inverted, int narrowWidth) {
		super(debug, threshold);
		this.inverted = inverted;
		this.narrowWidth = narrowWidth;
	}

	@Override
	int getStrategy() {
		return BarCode.CODE93;
	}

	@Override
	int lookupLevel(int value) {
		return (value >= (1 + PATTERN_WIDTH * 3) && value % PATTERN_WIDTH == 1) ? (value / PATTERN_WIDTH)
						: -1;
	}

	@Override
	boolean isComplete() {
		return inverted;
	}

	@Override
	double getScaleX() {
		return 0;
	}

	@Override
	double getScaleY() {
		return 0;
	}

	@Override
	final int scanLine(int rowIndex, int offsetX, int countLength, int counters[], int xoScaled,
			int level, int visited) {
		int start = (counters[0] == 0) ? 3 : 1;
		int barWidth = counters[start];
		for (int index = 1; index < PATTERN_WIDTH; index++) {
			barWidth += counters[start + index];
		}
		int bestWidth = Integer.MAX_VALUE;
		int threshold = 2 * narrowWidth;
		int[] sums = new int[7];
		int[] offsets = new int[7];
		int[] scratch = new int[7];
		// Slide a window of PATTERN_WIDTH elements over the counters, two elements at a time.
		for (; start + PATTERN_WIDTH <= countLength; barWidth -=
						(counters[start] + counters[start + 1]), start += 2, barWidth +=
										(counters[start + PATTERN_WIDTH - 2] + counters[start
														+ PATTERN_WIDTH - 1])) {
			int value;
			if ((start != 1 && counters[start - 1] <= barWidth / threshold)
							|| counters[start + PATTERN_WIDTH] >= barWidth / 2) {
				if (counters[start - 1] < barWidth * 2 / 3
								&& (start + PATTERN_WIDTH + 1 == countLength - 1 || counters[start
												+ PATTERN_WIDTH + 1] > barWidth / threshold)) {
					value = decodeCharacter(counters, start, PATTERN_WIDTH + 1, 10, CHECK_MARKER_B,
									CHECK_MARKER_B, sums, offsets, scratch);
					if (value == CHECK_MARKER_B) {
						obtainRegion(rowIndex, offsetX, counters, start, PATTERN_WIDTH + 1, xoScaled,
										value, false, level, visited);
						if (barWidth < bestWidth) {
							bestWidth = barWidth;
						}
					}
				}
				continue;
			}
			value = decodeCharacter(counters, start, PATTERN_WIDTH, 9, CHECK_MARKER_A, CHECK_MARKER_A,
							sums, offsets, scratch);
			if (value == CHECK_MARKER_A) {
				obtainRegion(rowIndex, offsetX, counters, start, PATTERN_WIDTH, xoScaled, value,
								true, level, visited);
				if (barWidth < bestWidth) {
					bestWidth = barWidth;
				}
			}
		}
		return bestWidth;
	}

	@Override
	boolean tryLink(int currentRow, int counters[], EdgeSegment leftSegment,
					EdgeSegment rightSegment, ArrayList seqs, HashMap patches) {
		int x = 0;
		int rowPhase = 0;
		int[] sums = new int[7];
		int[] offsets = new int[7];
		int[] scratch = new int[7];
		ArrayList candidate = new ArrayList();
		while (true) {
			int value;
			if (rowPhase == 0) { // Start character
				value = decodeCharacter(counters, x, PATTERN_WIDTH, 9, CHECK_MARKER_A, CHECK_MARKER_A,
								sums, offsets, scratch);
				rowPhase++;
				x += PATTERN_WIDTH;
				if (value == CHECK_MARKER_A) {
					candidate.clear();
					candidate.add(new Integer(value));
				} else {
					break;
				}
			} else if (currentRow - x > PATTERN_WIDTH + 1) { // Data character
				value = decodeCharacter(counters, x, PATTERN_WIDTH, 9, 0, CHECK_MARKER_A - 1, sums,
								offsets, scratch);
				x += PATTERN_WIDTH;
				rowPhase++;
				if (value >= 0 && value <= (CHECK_MARKER_A - 1)) {
					candidate.add(new Integer(value));
				} else {
					candidate.add(new Integer(0xFFFF)); // Invalid digit
				}
			} else { // Stop character, which must end the row
				value = decodeCharacter(counters, x, PATTERN_WIDTH + 1, 10, CHECK_MARKER_B,
								CHECK_MARKER_B, sums, offsets, scratch);
				if (value == CHECK_MARKER_B) {
					candidate.add(new Integer(value));
				} else {
					break;
				}
				if (x == currentRow - (PATTERN_WIDTH + 1)) {
					getOrCreateSeq(candidate, -1, -1, leftSegment, rightSegment);
					return true;
				}
				break;
			}
		}
		return false;
	}

	private boolean checksumValid(String string) {
		int locationFactor = 1;
		int sum = 0;
		for (int index = string.length() - 4; index > 0; index--) {
			sum += string.charAt(index) * locationFactor;
			if (++locationFactor > 20) {
				locationFactor = 1;
			}
		}
		if (sum % 47 != (int) string.charAt(string.length() - 3)) {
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
		return (sum % 47 != (int) string.charAt(string.length() - 2)) ? false : true;
	}

	private final int decodeCharacter(int counters[], int offset, int length, int numCounters,
					int marginX, int marginY, int sums[], int offsets[], int scratch[]) {
		int sum = 0;
		for (int index = 0; index < length; index++) {
			sums[index] = numCounters * counters[offset + index];
			sum += counters[offset + index];
		}
		for (int index = 0; index < length; index++) {
			offsets[index] = sums[index];
		}
		for (int index = 0; index < length; index++) {
			int value = offsets[index] / sum;
			int offset2 = offsets[index] % sum;
			if (value == 0 || offset2 > sum / 2) {
				value++;
				offset2 -= sum;
			}
			scratch[index] = offset2;
			if (index < length - 1) {
				offsets[index + 1] += offset2;
			}
			offsets[index] = value;
		}
		int matchValue = 0;
		int value = -1;
		for (int index = 0; index < length; index++) {
			matchValue = matchValue * 10 + offsets[index];
		}
		Object value2 = patternLookup.get(new Integer(matchValue));
		if (value2 != null) {
			value = ((Integer) value2).intValue();
		}
		if (value >= marginX && value <= marginY) {
			return value;
		}
		int maxErrorIndex = 0;
		int maxError = Math.abs(scratch[0]);
		for (int index = 1; index < length - 1; index++) {
			if (Math.abs(scratch[index]) > maxError) {
				maxError = Math.abs(scratch[index]);
				maxErrorIndex = index;
			}
		}
		for (int index = 0; index < length; index++) {
			offsets[index] = sums[index];
		}
		for (int index = 0; index < length; index++) {
			int value3 = offsets[index] / sum;
			int offset2 = offsets[index] % sum;
			if (value3 == 0) {
				value3++;
				offset2 -= sum;
			} else if (index == maxErrorIndex) {
				if (offset2 <= sum / 2) {
					value3++;
					offset2 -= sum;
				}
			} else {
				if (offset2 > sum / 2) {
					value3++;
					offset2 -= sum;
				}
			}
			if (index < length - 1) {
				offsets[index + 1] += offset2;
			}
			offsets[index] = value3;
		}
		matchValue = 0;
		value = -1;
		for (int index = 0; index < length; index++) {
			matchValue = matchValue * 10 + offsets[index];
		}
		value2 = patternLookup.get(new Integer(matchValue));
		if (value2 != null) {
			value = ((Integer) value2).intValue();
		}
		if (value >= marginX && value <= marginY) {
			return value;
		}
		for (int index = 0; index < length; index++) {
			offsets[index] = sums[index];
		}
		for (int index = length - 1; index >= 0; index--) {
			int value3 = offsets[index] / sum;
			int offset2 = offsets[index] % sum;
			if (value3 == 0 || offset2 > sum / 2) {
				value3++;
				offset2 -= sum;
			}
			scratch[index] = offset2;
			if (index > 0) {
				offsets[index - 1] += offset2;
			}
			offsets[index] = value3;
		}
		matchValue = 0;
		value = -1;
		for (int index = 0; index < length; index++) {
			matchValue = matchValue * 10 + offsets[index];
		}
		value2 = patternLookup.get(new Integer(matchValue));
		if (value2 != null) {
			value = ((Integer) value2).intValue();
		}
		if (value >= marginX && value <= marginY) {
			return value;
		}
		maxErrorIndex = length - 1;
		maxError = Math.abs(scratch[length - 1]);
		for (int index = length - 1; index > 0; index--) {
			if (Math.abs(scratch[index]) > maxError) {
				maxError = Math.abs(scratch[index]);
				maxErrorIndex = index;
			}
		}
		for (int index = 0; index < length; index++) {
			offsets[index] = sums[index];
		}
		for (int index = length - 1; index >= 0; index--) {
			int value3 = offsets[index] / sum;
			int offset2 = offsets[index] % sum;
			if (value3 == 0) {
				value3++;
				offset2 -= sum;
			} else if (index == maxErrorIndex) {
				if (offset2 <= sum / 2) {
					value3++;
					offset2 -= sum;
				}
			} else {
				if (offset2 > sum / 2) {
					value3++;
					offset2 -= sum;
				}
			}
			if (index > 0) {
				offsets[index - 1] += offset2;
			}
			offsets[index] = value3;
		}
		matchValue = 0;
		value = -1;
		for (int index = 0; index < length; index++) {
			matchValue = matchValue * 10 + offsets[index];
		}
		value2 = patternLookup.get(new Integer(matchValue));
		if (value2 != null) {
			value = ((Integer) value2).intValue();
		}
		if (value >= marginX && value <= marginY) {
			return value;
		}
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
	String log(String string) {
		if (inverted && !checksumValid(string)) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		int phase = -1;
		int end = inverted ? 3 : 1; // Strip the check characters (when verified) and the stop
		// character.
		for (int index = 1; index < string.length() - end; index++) {
			int v = (int) string.charAt(index);
			if (phase != -1) {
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
				phase = 3;
			} else if (v == 44) {
				phase = 2;
			} else if (v == 45) {
				phase = 1;
			} else if (v == 46) {
				phase = 0;
			}
		}
		return new String(buffer);
	}

}
