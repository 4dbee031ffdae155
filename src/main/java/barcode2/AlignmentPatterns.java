package barcode2;

/**
 * Module coordinates of the QR alignment pattern centres by version (ISO/IEC 18004, Annex E). The
 * same coordinates serve as rows and columns; version 1 has none.
 */
class AlignmentPatterns {
	private static final int[][] STEPS = {
		{}, {}, {18}, {22}, {26}, {30}, {34}, {22, 38}, {24, 42}, {26, 46}, {28, 50},
		{30, 54}, {32, 58}, {34, 62}, {26, 46, 66}, {26, 48, 70}, {26, 50, 74}, {30, 54, 78},
		{30, 56, 82}, {30, 58, 86}, {34, 62, 90}, {28, 50, 72, 94}, {26, 50, 74, 98},
		{30, 54, 78, 102}, {28, 54, 80, 106}, {32, 58, 84, 110}, {30, 58, 86, 114},
		{34, 62, 90, 118}, {26, 50, 74, 98, 122}, {30, 54, 78, 102, 126},
		{26, 52, 78, 104, 130}, {30, 56, 82, 108, 134}, {34, 60, 86, 112, 138},
		{30, 58, 86, 114, 142}, {34, 62, 90, 118, 146}, {30, 54, 78, 102, 126, 150},
		{24, 50, 76, 102, 128, 154}, {28, 54, 80, 106, 132, 158}, {32, 58, 84, 110, 136, 162},
		{26, 54, 82, 110, 138, 166}, {30, 58, 86, 114, 142, 170}};

	/** The centre coordinates of version's alignment patterns, 6 first. */
	static int[] coordinates(int version) {
		// The index is the version. Entries 0 and 1 are empty, so version 1 has no patterns.
		int[] steps = STEPS[version];
		if (steps.length == 0) return steps;
		int[] result = new int[steps.length + 1];
		// Every version with patterns starts at 6, and STEPS holds only the later coordinates. For
		// example, version 2 gives {6, 18}.
		result[0] = 6;
		System.arraycopy(steps, 0, result, 1, steps.length);
		return result;
	}

	/** Patterns in one row or column of the grid. */
	static int gridSize(int version) {
		return coordinates(version).length;
	}

	/**
	 * Module position of the pattern in grid column col and grid row row; the three grid corners
	 * that hold finder patterns give the finder centres (3 or size-4), as Locator expects.
	 */
	static Point2 position(int version, int col, int row) {
		int[] c = coordinates(version);
		int last = c.length - 1;
		// This matches the top-left, top-right and bottom-left corners only. For version 2, c is
		// {6, 18}, so grid (1, 0) gives (21, 3).
		if ((col == 0 || row == 0) && (col == 0 || col == last) && (row == 0 || row == last))
			return new Point2(col == 0 ? 3 : c[last] + 3, row == 0 ? 3 : c[last] + 3);
		return new Point2(c[col], c[row]);
	}
}
