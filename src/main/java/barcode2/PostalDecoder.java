package barcode2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/** Micro QR reader (BarCode.MICROQR). */
class PostalDecoder extends SegmentBuilder {
	PostalDecoder(int width, int height, int passLimit, DebugOverlay host) {
		super(host, 0);
	}

	void runPostalScan(BarcodeReader reader, PixelSource grid, PixelSource binarMap, int threshold, boolean strict,
			ArrayList results, ImageHistogram histogram, String regex, int threads, ExecutorService executor) {
	}

	@Override
	int getStrategy() {
		return 24;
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
