package barcode2;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Decodes the QR symbol that one ordered triple of finder patterns may frame. */
class MatchTask implements Callable {
	MatchTask(ParallelDecodeRunner runner, BarcodeReader reader, PixelSource grid, PixelSource binarMap,
			int threshold, FinderPattern a, FinderPattern b, FinderPattern c, String charset,
			ArrayList poles, DebugOverlay host) {
	}

	public Object call() {
		return null;
	}
}
