package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

class NumericBarDecoder extends SegmentBuilder	{
	private static final boolean verbose = false;
	private static final int windowSize = 6, MODULUS = 11, MAX_SYMBOL_LENGTH = 12;
	private static final int[] patterns = new int[]{111121, 211121, 121121, 221111, 112121, 212111, 122111, 111221, 211211, 211111, 112111, 112211, 11221};
	private static HashMap patternValues = null; static	{
		patternValues = new HashMap();
		for (int i=0; i < patterns.length; i++) patternValues.put(new Integer(patterns[i]), new Integer(i));
	}

	private boolean checkTwice;
	private int tolerance;

	NumericBarDecoder(final DebugOverlay image, final int index, final boolean checkTwice, final int tolerance)	{
		super(image, index);
		this.checkTwice = checkTwice;
		this.tolerance = tolerance;
	}

	@Override
	int getStrategy()	{
		return BarCode.CODE11;
	}

	@Override
	int lookupLevel(final int count)	{
		// Counts that are 5 mod 6 and at least 17 map to a level: for example, 17 gives 3.
		return count>=17 && count%windowSize==windowSize-1 ? count/windowSize+1 : -1;
	}

	@Override
	boolean isComplete()	{
		return this.checkTwice;
	}

	@Override
	double getScaleX()	{
		return 0.0;
	}

	@Override
	double getScaleY()	{
		return 0.0;
	}

	@Override
	final int scanLine(int row, int col, int count, int[/* count */] input, int orientation, int bwBound, int depth)	{
		// If the first run is zero the data starts on a gap, so the scan begins at index 3 instead
		// of 1.
		int i = input[0] == 0 ? 3 : 1, sumWindow = input[i];
		for (int j=1; j < windowSize; j++) sumWindow += input[i + j];
		final int denom = 2*this.tolerance;
		int minVal = 0x7FFFFFFF;
		while (i+windowSize <= count)	{
			// A start character needs a wide quiet run before it and a narrow run after it; a stop
			// character, of five runs, needs the opposite.
			if	((i == 1 || input[i-1] > sumWindow/denom)
			&& input[i+windowSize] < sumWindow/2)	{
				final int val = this.classifyRun(input, i, windowSize, MAX_SYMBOL_LENGTH);
				if (val==11)	{
					obtainRegion(row, col, input, i, windowSize, orientation, val, true, bwBound, depth);
					if (sumWindow < minVal) minVal = sumWindow;
				}
			}
			else if	(input[i-1] < sumWindow/2
			&& (i+windowSize-1 == count-1 || input[i+windowSize-1] > sumWindow/denom))	{
				final int val = this.classifyRun(input, i, windowSize-1, MAX_SYMBOL_LENGTH);
				if (val==MAX_SYMBOL_LENGTH)	{
					obtainRegion(row, col, input, i, windowSize-1, orientation, val, false, bwBound, depth);
					if (sumWindow < minVal) minVal = sumWindow;
				}
			}
			// The window slides by one bar and space pair, so the sum drops two runs and adds two.
			sumWindow -= input[i] + input[i+1];
			i += 2;
			sumWindow += input[i+4] + input[i+5];
		}
		return minVal;
	}

	@Override
	boolean tryLink(int steps, int[/* steps */] input, EdgeSegment from, EdgeSegment to, ArrayList mergeCandidates, HashMap existingPaths)	{
		int i = 0, j = 0;
		ArrayList chars = new ArrayList();
		// This reads six-run characters after the start code until the five runs that remain must
		// form the stop code; any unclassifiable run aborts.
		while (true)	{
			final int val;
			if (j==0)	{
				val = this.classifyRun(input, i, windowSize, MAX_SYMBOL_LENGTH);
				i += windowSize;
				j = 1;
				if (val==11)	{
					chars.add(new Integer(val));
					continue;
				}
			}
			else if (i < steps-(windowSize-1))	{
				val = this.classifyRun(input, i, windowSize, MAX_SYMBOL_LENGTH);
				i += windowSize;
				j++;
				if (val!=-1)	{
					chars.add(new Integer(val));
					continue;
				}
			}
			else if (i == steps-(windowSize-1))	{
				val = this.classifyRun(input, i, windowSize-1, MAX_SYMBOL_LENGTH);
				if (val==MAX_SYMBOL_LENGTH)	{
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
		char check = s.charAt(s.length()-(this.checkTwice ? 3 : 2));
		for (int i=s.length()-(this.checkTwice ? 4 : 3); i > 0; i--)	{
			// Characters are weighted 1 to 10 from the right, cycling back to 1, and checked
			// against the check character mod 11; the second check cycles at 9.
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
		int sum1 = 0;
		for (int j=0; j < window; j++) sum1 += input[i+j];
		final int multiplier = sum1/window;
		int val = 0, count = 0, denom = 0x7FFFFFFF, pos = -1;
		for (int j=0; j < window; j++)	{
			val *= 10;
			// Runs are classified against the mean width: below a quarter is rejected, up to the
			// mean is narrow (1), up to four times is wide (2), above that is rejected.
			if (input[i+j] < multiplier/4) return -1;
			else if (input[i+j] <= multiplier) val += 1;
			else if (input[i+j] <= multiplier*4) { val += 2; count++; if (input[i+j] < denom) { denom = input[i+j]; pos = j; } }
			else return -1;
		}
		// With three wide runs, the narrowest wide run is demoted to narrow by subtracting 1 at
		// its decimal position.
		if (count == 3)	{
			int digitOffset = 1;
			for (int j=window-pos-2; j >= 0; j--) digitOffset *= 10;
			val -= digitOffset;
		}
		final Integer valObj = (Integer)patternValues.get(new Integer(val));
		// An unknown pattern gives 0xFFFF rather than -1.
		val = valObj==null ? 0x0000FFFF : valObj.intValue();
		return val;
	}

	@Override
	String log(String str)	{
		if (!this.checkChecksum(str)) return null;
		StringBuffer tmp = new StringBuffer();
		// Drops the first and last characters; the value 10 is written as '-', and other values
		// are shifted to digit characters.
		for (int i=1; i < str.length()-1; i++)	{
			final char c = str.charAt(i);
			if (c == '\n') tmp.append('-');
			else tmp.append((char)('0'+c));
		}
		return new String(tmp);
	}
}
