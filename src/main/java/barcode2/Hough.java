package barcode2;

/** Straight lines found by a Hough transform. */
class Hough {
	/** A line x = offset + slope * y when vertical, else y = offset + slope * x. */
	static class HoughLine {
		boolean vertical;
		/**
		 * The offset is the fixed coordinate where the other axis is zero.
		 */
		int offset;
		double slope;
	}
}
