/*
 * Gray levels for any other rendered image: each pixel is read as raw data elements from the
 * raster and averaged through the color model.
 */
package barcode2;

import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;

// Fall back to generic code for other image types...
class RenderedImageReader extends BaseLuminanceSource {
	private int transferType;
	private int numElements;

	RenderedImageReader(RenderedImage image) {
		super(image);
		// Array length and element type needed to receive one pixel from getDataElements.
		numElements = raster.getNumDataElements();
		transferType = raster.getTransferType();
	}

	@Override
	public int getPixel(int x, int y) {
		if ((x < 0) || (y < 0) || (x >= width) || (y >= height)) {
			// Out-of-range coordinates read as 0xFF.
			return 0xFF;
		}
		// A new array of the raster's transfer type is made on each call, matching what
		// getDataElements fills.
		Object data = null;
		if (transferType == DataBuffer.TYPE_BYTE) {
			data = new byte[numElements];
		} else if (transferType == DataBuffer.TYPE_USHORT) {
			data = new short[numElements];
		} else if (transferType == DataBuffer.TYPE_INT) {
			data = new int[numElements];
		} else if (transferType == DataBuffer.TYPE_SHORT) {
			data = new short[numElements];
		} else if (transferType == DataBuffer.TYPE_DOUBLE) {
			data = new double[numElements];
		} else if (transferType == DataBuffer.TYPE_FLOAT) {
			data = new float[numElements];
		}
		raster.getDataElements(x, y, data);
		// Plain average of red, green and blue, for example (30 + 60 + 90) / 3 = 60.
		return (colorModel.getRed(data) + colorModel.getGreen(data) + colorModel.getBlue(data)) / 3;
	}

}
