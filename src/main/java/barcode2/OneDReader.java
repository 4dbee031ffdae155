package barcode2;

import java.util.HashMap;

/**
 * Base of the line readers that look digit patterns up in a table. A pattern is the decimal number
 * whose digits are the module widths of its runs, for example 3211.
 */
abstract class OneDReader extends SegmentBuilder {
	private HashMap patternTable;

	OneDReader(HashMap patternTable, DebugOverlay host, int levels) {
		super(host, levels);
		this.patternTable = patternTable;
	}

	/**
	 * Rounds count run widths from runs[start] to modules modules in all and returns the code of
	 * the pattern when it lies in [minCode, maxCode], else -1. When the plain rounding misses, the
	 * run with the largest rounding error is rounded the other way and the lookup is tried again;
	 * then both again from right to left. scaled, work and residue are scratch arrays of at least
	 * count entries.
	 */
	protected final int decodeDigit(int[] runs, int start, int count, int modules,
			int minCode, int maxCode, int[] scaled, int[] work, int[] residue) {
		int total = 0;
		for (int i = 0; i < count; i++) {
			// Dividing scaled by total gives modules. Example: runs 6,4,2,2 (total 14) over 7
			// modules give 3211.
			scaled[i] = runs[start + i] * modules;
			total += runs[start + i];
		}
		if (total == 0) return -1;
		for (int step = 1; step >= -1; step -= 2) {
			int code = lookup(roundRuns(scaled, work, residue, count, total, -1, step), minCode, maxCode);
			if (code >= 0) return code;
			int first = step > 0 ? 0 : count - 1, worst = first;
			// The last run in scan order is never chosen; it absorbs the leftover carry.
			for (int i = first + step; i != first + step * (count - 1); i += step)
				if (Math.abs(residue[i]) > Math.abs(residue[worst])) worst = i;
			code = lookup(roundRuns(scaled, work, residue, count, total, worst, step), minCode, maxCode);
			if (code >= 0) return code;
		}
		return -1;
	}

	/**
	 * Rounds each run to whole modules in the order step gives (1 from the left, -1 from the
	 * right), carrying the remainder to the next run; every run is at least one module. The run at
	 * index flip is rounded the other way.
	 */
	private int roundRuns(int[] scaled, int[] work, int[] residue, int count, int total, int flip,
			int step) {
		int carry = 0;
		for (int i = step > 0 ? 0 : count - 1; i >= 0 && i < count; i += step) {
			int value = scaled[i] + carry;
			int width = value / total;
			int rest = value % total;
			// Exactly half rounds down.
			boolean up = rest > total / 2;
			// Rounding a run up makes rest negative, so the next run carries the excess back.
			if (width == 0 || (i == flip ? !up : up)) {
				width++;
				rest -= total;
			}
			residue[i] = rest;
			carry = rest;
			work[i] = width;
		}
		int pattern = 0;
		for (int i = 0; i < count; i++) pattern = pattern * 10 + work[i];
		return pattern;
	}

	private int lookup(int pattern, int minCode, int maxCode) {
		// Table keys are the decimal patterns as Integer.
		Object code = patternTable.get(new Integer(pattern));
		if (code == null) return -1;
		int value = ((Integer)code).intValue();
		return value >= minCode && value <= maxCode ? value : -1;
	}
}
