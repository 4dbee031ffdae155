/*
 * Decodes a twelve-digit symbol with a center guard: scanLine slides a seven-element window along
 * a row of run widths and reports windows that decode as the leading or the trailing guard with
 * its adjoining digit. tryLink then walks a whole 59-run row from its first element, reading those
 * guards, ten four-element digits and a five-element center guard. The digits go to
 * getOrCreateSeq, and decodeText turns them into ASCII digits only after the modulo-10 check digit
 * passes. All three width tables feed one lookup map, which is given to the superclass in the
 * constructor.
 */
package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses digit barcodes with a center guard and a modulo-10 check digit.
 */
class Code11Reader extends OneDReader {
	private static final boolean DEBUG = false;

	/**
	 * Five single-module elements; they map to code 30, which tryLink expects for the center
	 * guard.
	 */
	private static final int START_CODE = 11111;
	/**
	 * Four-element digit patterns of 7 modules each (for example 3+2+1+1), mapped to codes 0-9.
	 */
	private static final int[] digitPatternsA = {3211, 2221, 2122, 1411, 1132, 1231, 1114, 1312,
					1213, 3112};
	/**
	 * A 1-1-1 guard followed by each digit, 10 modules in total, mapped to codes 10-19, so the
	 * leading guard and the first digit decode as one seven-element window.
	 */
	private static final int[] digitPatternsB = {1113211, 1112221, 1112122, 1111411, 1111132,
					1111231, 1111114, 1111312, 1111213, 1113112};
	/**
	 * Each digit followed by a 1-1-1 guard, mapped to codes 20-29, so the last digit and the
	 * trailing guard decode together.
	 */
	private static final int[] digitPatternsC = {3211111, 2221111, 2122111, 1411111, 1132111,
					1231111, 1114111, 1312111, 1213111, 3112111};

	/**
	 * Keys are the element widths written as decimal digits, for example 3211; values are the
	 * codes above.
	 */
	private static HashMap patternLookup = null;
	static {
		patternLookup = new HashMap();
		for (int index = 0; index < 10; index++) {
			patternLookup.put(new Integer(digitPatternsA[index]), new Integer(index));
		}
		for (int index = 0; index < 10; index++) {
			patternLookup.put(new Integer(digitPatternsB[index]), new Integer(index + 10));
		}
		for (int index = 0; index < 10; index++) {
			patternLookup.put(new Integer(digitPatternsC[index]), new Integer(index + 20));
		}
		patternLookup.put(new Integer(START_CODE), new Integer(30));
	}

	/**
	 * Divisor for the quiet-zone thresholds in scanLine, so it must not be zero.
	 */
	private int quietZoneMode;

	Code11Reader(DebugOverlay debug, int threadCount, int quietZoneMode) {
		super(patternLookup, debug, threadCount);
		this.quietZoneMode = quietZoneMode;
	}

	@Override
	int getSymbology() {
		return BarCode.UPCA;
	}

	@Override
	int symbolCount(int runCount) {
		// 59 runs = 7 (guard and digit) + 5 × 4 + 5 (center) + 5 × 4 + 7 (digit and guard); any
		// other count is rejected with -1.
		return runCount == 59 ? 59 : -1;
	}

	@Override
	boolean allowsWholeReadingVote() {
		return true;
	}

	@Override
	double getStartEdgeGap() {
		return 9.5;
	}

	@Override
	double getEndEdgeGap() {
		return 9.5;
	}

	@Override
	final int scanLine(int x, int y, int runCount, int counters[], int direction,
					int threshold, int threadIndex) {
		// The start stays odd and advances by two, so every window begins on the same element
		// parity.
		int start = (counters[0] == 0) ? 3 : 1;
		int barWidth = counters[start];
		int patternWidth = 7;
		for (int index = 1; index < patternWidth; index++) {
			barWidth += counters[start + index];
		}
		int[] scaled = new int[10];
		int[] work = new int[10];
		int[] residue = new int[10];
		int bestWidth = Integer.MAX_VALUE;
		// The update drops the two leading elements, moves the window, then adds the two new
		// trailing ones, keeping barWidth equal to the sum of the seven elements without re-adding
		// them.
		for (; start + patternWidth <= runCount; barWidth -=
						(counters[start] + counters[start + 1]), start += 2, barWidth +=
										(counters[start + patternWidth - 2] + counters[start
														+ patternWidth - 1])) {
			int value;
			// The window spans 10 modules, so 7/10 of it approximates one digit width; for example
			// barWidth 100 gives 70, and with quietZoneMode 2 the quiet-zone threshold is 35.
			int digitWidth = (barWidth * 7) / 10;
			// A narrow element before the window (no left quiet zone) or a wide element after it
			// marks a possible trailing guard; at start 1 the row edge counts as a quiet zone.
			if ((start != 1 && counters[start - 1] <= digitWidth / quietZoneMode)
							|| counters[start + patternWidth] >= digitWidth) {
				if (counters[start - 1] < digitWidth
								&& (start + patternWidth == runCount - 1 || counters[start
												+ patternWidth] > digitWidth / quietZoneMode)) {
					// Only codes 20-29 are accepted here; false tells obtainRegion that this is a
					// trailing window.
					value = decodeDigit(counters, start, patternWidth, 10, 20, 29, scaled, work,
									residue);
					if (value >= 0) {
						obtainRegion(x, y, counters, start, patternWidth, direction, value,
										false, threshold, threadIndex);
						if (barWidth < bestWidth) {
							bestWidth = barWidth;
						}
					}
				}
				continue;
			}
			// Otherwise the window is tried as the leading guard, with codes 10-19 only.
			value = decodeDigit(counters, start, patternWidth, 10, 10, 19, scaled, work, residue);
			if (value >= 0) {
				obtainRegion(x, y, counters, start, patternWidth, direction, value, true,
								threshold, threadIndex);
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
		int patternWidth = 7;
		int[] scaled = new int[10];
		int[] work = new int[10];
		int[] residue = new int[10];
		ArrayList digits = new ArrayList();
		while (true) {
			int value;
			if (rowPhase == 0) { // Leading pattern, then five digits, the center guard, five
													// digits and the trailing pattern.
				value = decodeDigit(counters, x, patternWidth, 10, 10, 19, scaled, work, residue);
				if (value >= 10 && value < 20) {
					x += patternWidth;
					rowPhase++;
					digits.clear();
					digits.add(new Integer(value - 10));
					continue;
				} else {
					break;
				}
			} else if (rowPhase > 0 && rowPhase < (2 + 4)) {
				// Each inner digit is four elements of 7 modules, with codes 0-9 only.
				value = decodeDigit(counters, x, 4, 7, 0, 9, scaled, work, residue);
				if (value >= 0 && value < 10) {
					x += 4;
					rowPhase++;
					digits.add(new Integer(value));
					continue;
				} else {
					break;
				}
			} else if (rowPhase == 2 + 4) {
				// Center guard: five elements of 5 modules, which must be code 30.
				value = decodeDigit(counters, x, 4 + 1, 4 + 1, 30, 30, scaled, work, residue);
				if (value == 30) {
					x += 4 + 1;
					rowPhase++;
					continue;
				} else {
					break;
				}
			} else if (rowPhase > 2 + 4 && rowPhase < (2 + 4 + 2 + 4)) {
				value = decodeDigit(counters, x, 4, 7, 0, 9, scaled, work, residue);
				if (value >= 0 && value < 10) {
					x += 4;
					rowPhase++;
					digits.add(new Integer(value));
					continue;
				} else {
					break;
				}
			} else if (rowPhase == 2 + 4 + 2 + 4) {
				value = decodeDigit(counters, x, patternWidth, 10, 20, 29, scaled, work, residue);
				if (value >= 20) {
					digits.add(new Integer(value - 20));
					// The list now holds all twelve digit values, the first and last stripped of
					// their 10 and 20 offsets.
					getOrCreateSeq(digits, 11, -1, leftSegment, rightSegment);
					return true;
				} else {
					break;
				}
			}
		}
		return false;
	}

	/**
	 * Characters hold digit values 0-9, not ASCII. Example 0,3,6,0,0,0,2,9,1,4,5 and check 2: odd
	 * places from the right (5,1,2,0,6,0) sum 14, times 3 gives 42, plus the rest (4,9,0,0,3)
	 * gives 58, and 10 - 8 = 2 matches.
	 */
	private boolean checksumValid(String string) {
		int last = string.length() - 1;
		char checkDigit = string.charAt(last);
		int sum = 0;
		for (int index = last - 1; index >= 0; index -= 2) {
			sum += string.charAt(index) * 3;
		}
		for (int index = last - 2; index >= 0; index -= 2) {
			sum += string.charAt(index);
		}

		// When the sum is a multiple of 10, 10 - 0 is 10, so a check digit of 0 is accepted by a
		// separate test.
		if (((10 - (sum % 10)) != checkDigit)
						&& !(checkDigit == 0 && sum % 10 == 0)) {
			return false;
		}
		return true;
	}

	@Override
	String decodeText(String string) {
		if (!checksumValid(string)) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		for (int index = 0; index < string.length(); index++) {
			// Converts each digit value into its ASCII character.
			buffer.append((char) ('0' + string.charAt(index)));
		}
		return new String(buffer);
	}
}
