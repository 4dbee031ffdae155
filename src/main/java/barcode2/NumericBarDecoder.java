/*
 * Reads Code 11 symbols from lists of bar and space widths. scanLine slides a six-run window to
 * find start and stop characters next to quiet zones and reports them through obtainRegion.
 * tryLink reads the runs between two segments as start, characters and stop. decodeText checks the
 * modulo-11 check characters before producing text, and classifyRun turns a window into a
 * character value for both scanning and linking.
 */
package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

class NumericBarDecoder extends SegmentBuilder	{
	private static final boolean verbose = false;
	private static final int windowSize = 6, MODULUS = 11, STOP_CODE = 12;
	private static final int[] patterns = new int[]{111121, 211121, 121121, 221111, 112121, 212111, 122111, 111221, 211211, 211111, 112111, 112211, 11221};
	private static HashMap patternValues = null; static	{
		patternValues = new HashMap();
		for (int i=0; i < patterns.length; i++) patternValues.put(new Integer(patterns[i]), new Integer(i));
	}

	private boolean checkTwice;
	private int quietZoneMode;

	NumericBarDecoder(final DebugOverlay host, final int threadCount, final boolean checkTwice, final int quietZoneMode)	{
		super(host, threadCount);
		this.checkTwice = checkTwice;
		this.quietZoneMode = quietZoneMode;
	}

	@Override
	int getSymbology()	{
		return BarCode.CODE11;
	}

	@Override
	int symbolCount(final int count)	{
		// Counts that are 5 mod 6 and at least 17 map to a symbol count: for example, 17 gives 3.
		return count>=17 && count%windowSize==windowSize-1 ? count/windowSize+1 : -1;
	}

	@Override
	boolean allowsWholeReadingVote()	{
		return this.checkTwice;
	}

	@Override
	double getStartEdgeGap()	{
		return 0.0;
	}

	@Override
	double getEndEdgeGap()	{
		return 0.0;
	}

	@Override
	final int scanLine(int x, int y, int count, int[/* count */] input, int orientation, int bwBound, int threadIndex)	{
		// A zero first run moves the start from 1 to 3; sumWindow holds the total width of runs i
		// to i+5.
		int i = input[0] == 0 ? 3 : 1, sumWindow = input[i];
		for (int j=1; j < windowSize; j++) sumWindow += input[i + j];
		final int quietDivisor = 2*this.quietZoneMode;
		int minWidth = Integer.MAX_VALUE;
		while (i+windowSize <= count)	{
			// A start needs a run before it wider than sumWindow/(2*quietZoneMode), or the line's
			// first position, and a narrow run after it. A stop is five runs with a narrow run
			// before and a wide run or the line's end after.
			if	((i == 1 || input[i-1] > sumWindow/quietDivisor)
			&& input[i+windowSize] < sumWindow/2)	{
				final int val = this.classifyRun(input, i, windowSize, STOP_CODE);
				if (val==11)	{
					obtainRegion(x, y, input, i, windowSize, orientation, val, true, bwBound, threadIndex);
					if (sumWindow < minWidth) minWidth = sumWindow;
				}
			}
			else if	(input[i-1] < sumWindow/2
			&& (i+windowSize-1 == count-1 || input[i+windowSize-1] > sumWindow/quietDivisor))	{
				final int val = this.classifyRun(input, i, windowSize-1, STOP_CODE);
				if (val==STOP_CODE)	{
					obtainRegion(x, y, input, i, windowSize-1, orientation, val, false, bwBound, threadIndex);
					if (sumWindow < minWidth) minWidth = sumWindow;
				}
			}
			// Advancing by one bar and space pair drops runs i and i+1 and adds the two runs that
			// now end the window.
			sumWindow -= input[i] + input[i+1];
			i += 2;
			sumWindow += input[i+4] + input[i+5];
		}
		return minWidth;
	}

	@Override
	boolean tryLink(int runCount, int[/* runCount */] input, EdgeSegment from, EdgeSegment to, ArrayList rowSums, HashMap rowCounts)	{
		// The first window must be the start value 11, and six-run windows follow until exactly
		// five runs remain for the stop; any other outcome returns false.
		int i = 0, j = 0;
		ArrayList chars = new ArrayList();
		while (true)	{
			final int val;
			if (j==0)	{
				val = this.classifyRun(input, i, windowSize, STOP_CODE);
				i += windowSize;
				j = 1;
				if (val==11)	{
					chars.add(new Integer(val));
					continue;
				}
			}
			else if (i < runCount-(windowSize-1))	{
				val = this.classifyRun(input, i, windowSize, STOP_CODE);
				i += windowSize;
				j++;
				if (val!=-1)	{
					chars.add(new Integer(val));
					continue;
				}
			}
			else if (i == runCount-(windowSize-1))	{
				val = this.classifyRun(input, i, windowSize-1, STOP_CODE);
				if (val==STOP_CODE)	{
					chars.add(new Integer(val));
					if (this.checkTwice) 	getOrCreateSeq(chars, chars.size()-3-1, -1, from, to);
					else	getOrCreateSeq(chars, chars.size()-3, -1, from, to);
					return true;
				}
			}
			return false;
		}
	}

	private boolean checkChecksum(final String s)	{
		int sum = 0, multiplier = 1;
		// s holds raw values with start first and stop last. With one check, data 1,2,3 gives 3*1
		// + 2*2 + 1*3 = 10, so the check must be 10. Weights cycle 1 to 10 for the first check and
		// 1 to 9 for the second, which also covers the first check.
		char check = s.charAt(s.length()-(this.checkTwice ? 3 : 2));
		for (int i=s.length()-(this.checkTwice ? 4 : 3); i > 0; i--)	{
			sum += s.charAt(i)*multiplier++;
			if (multiplier==MODULUS) multiplier = 1;
		}
		if (sum%MODULUS != check) return false;
		else if (!this.checkTwice) return true;
		else	{
			sum = 0; multiplier = 1; check = s.charAt(s.length()-2);
			for (int i=s.length()-3; i > 0; i--)	{
				sum += s.charAt(i)*multiplier++;
				if (multiplier==MODULUS-1) multiplier = 1;
			}
			if (sum%MODULUS != check) return false;
		}
		return true;
	}

	private final int classifyRun(final int[] input, final int i, final int window, final int maxCode)	{
		int sum = 0;
		for (int j=0; j < window; j++) sum += input[i+j];
		final int mean = sum/window;
		int val = 0, wideCount = 0, narrowestWide = Integer.MAX_VALUE, narrowestWideIndex = -1;
		for (int j=0; j < window; j++)	{
			val *= 10;
			// Runs under a quarter of the mean or over four times the mean reject the window with
			// -1. Other runs give digit 1 or 2: runs 2,2,2,2,6,2 have mean 2 and give 111121,
			// value 0.
			if (input[i+j] < mean/4) return -1;
			else if (input[i+j] <= mean) val += 1;
			else if (input[i+j] <= mean*4) { val += 2; wideCount++; if (input[i+j] < narrowestWide) { narrowestWide = input[i+j]; narrowestWideIndex = j; } }
			else return -1;
		}
		// With three wide runs, the narrowest one is demoted to narrow by subtracting 10 raised to
		// its distance from the last digit.
		if (wideCount == 3)	{
			int digitOffset = 1;
			for (int j=window-narrowestWideIndex-2; j >= 0; j--) digitOffset *= 10;
			val -= digitOffset;
		}
		final Integer valObj = (Integer)patternValues.get(new Integer(val));
		val = valObj==null ? 0x0000FFFF : valObj.intValue();
		return val;
	}

	@Override
	String decodeText(String str)	{
		if (!this.checkChecksum(str)) return null;
		StringBuffer tmp = new StringBuffer();
		// Dropping the first and last values removes start and stop; value 10 prints as '-', and
		// check characters remain in the text.
		for (int i=1; i < str.length()-1; i++)	{
			final char c = str.charAt(i);
			if (c == '\n') tmp.append('-');
			else tmp.append((char)('0'+c));
		}
		return new String(tmp);
	}
}
