package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

/** Embossed Data Matrix reader (strategy 5). */
class RegionLocator extends SegmentBuilder {
	RegionLocator(int width, int height, int passLimit, DebugOverlay host) {
		super(host, 0);
	}

	void locate(BarcodeReader reader, int threshold, ArrayList results, ImageHistogram histogram, String regex) {
	}

	@Override
	int getStrategy() {
		return 5;
	}

	@Override
	boolean isComplete() {
		return true;
	}

	@Override
	int lookupLevel(int level) {
		return -1;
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
	int scanLine(int x, int y, int direction, int[] blackWhite, int iBwPos, int pixelColor, int level) {
		return Integer.MAX_VALUE;
	}

	@Override
	boolean tryLink(int direction, int[] reading, EdgeSegment r1, EdgeSegment r2, ArrayList links, HashMap nextLevels) {
		return false;
	}

	@Override
	String log(String msg) {
		return null;
	}
}
