/*
 * Supplies gray levels for indexed images whose pixels are packed several to a data buffer
 * element. The constructor averages red, green and blue of every palette entry into a gray table
 * and precomputes shifts and masks. getPixel, getRow and getColumn then find a pixel's bit
 * position in its element, extract the index and look up the gray value. Pixels are taken from the
 * high bits of each element first.
 */
package barcode2;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;

/**
 * Luminance image reader for indexed images whose pixels are packed into the data buffer elements.
 */
final class IndexedPixelReader extends BufferedImageSource {
	private final int[] palette;
	private final DataBuffer dataBuffer;
	private final int dataTypeBits;
	private final int pixelSize;
	private final int startOffset;
	private final int shiftBase;
	private final int pixelMask;
	private final int bitMask;
	private int shiftCount;

	IndexedPixelReader(BufferedImage image) {
		super(image);
		dataBuffer = image.getRaster().getDataBuffer();
		ColorModel colorModel = image.getColorModel();
		pixelSize = colorModel.getPixelSize();
		// 2 doubled pixelSize - 1 times gives 2^pixelSize entries, for example 16 for 4-bit
		// pixels.
		int paletteSize = 2;
		for (int bit = 1; bit < pixelSize; bit++) {
			paletteSize *= 2;
		}
		palette = new int[paletteSize];
		for (int index = 0; index < paletteSize; index++) {
			palette[index] = (colorModel.getBlue(index) + colorModel.getGreen(index) + colorModel
					.getRed(index)) / 3;
		}
		dataTypeBits = DataBuffer.getDataTypeSize(dataBuffer.getDataType());
		// Bit offset of column 0 in a row, moved back by the raster offset; the row part is a
		// multiple of dataTypeBits, so it becomes whole elements after the shift.
		startOffset = -offsetY * stride * dataTypeBits - offsetX * pixelSize;
		// Right shift that brings the first pixel of an element down to the low bits.
		shiftBase = dataTypeBits - pixelSize;
		pixelMask = (1 << pixelSize) - 1;
		// Selects the bit position inside one element, which requires dataTypeBits to be a power
		// of two.
		bitMask = dataTypeBits - 1;
		int bits = dataTypeBits;
		shiftCount = 1;
		// Finds log2 of dataTypeBits: 8 gives 3, 32 gives 5, so bitOffset >> shiftCount is an
		// element index.
		while ((bits >>= 1) > 1) {
			shiftCount++;
		}
	}

	@Override
	public final int getPixel(int x, int y) {
		if ((x < 0) || (y < 0) || (x >= width) || (y >= height)) {
			// Pixels outside the image read as 0xFF.
			return 0xFF;
		}
		int bitOffset = startOffset + x * pixelSize;
		// Example: 1-bit pixels in bytes, startOffset 0, x = 10: element 1 of the row, shifted
		// right by 7 - 2 = 5, masked to one bit.
		int paletteIndex = (dataBuffer.getElem(y * stride + (bitOffset >> shiftCount))
				>> (shiftBase - (bitOffset & bitMask))) & pixelMask;
		return palette[paletteIndex];
	}

	@Override
	public void getRow(int y, int array[]) {
		int rowWidth = getWidth();
		int rowStart = y * stride;
		int bitOffset = startOffset;
		int lastIndex = -1;
		int lastElem = -1;
		for (int col = 0; col < rowWidth; col++) {
			int elemIndex = rowStart + (bitOffset >> shiftCount);
			// An element holding several pixels is read once and reused for the following columns.
			if (elemIndex != lastIndex) {
				lastElem = dataBuffer.getElem(elemIndex);
			}
			int paletteIndex = (lastElem >> (shiftBase - (bitOffset & bitMask))) & pixelMask;
			array[col] = palette[paletteIndex];
			bitOffset += pixelSize;
			lastIndex = elemIndex;
		}
	}

	@Override
	public void getColumn(int x, int array[]) {
		int rowCount = getHeight();
		// Every row keeps the same bit position, so only the element index moves, by stride per
		// row.
		int bitOffset = startOffset + x * pixelSize;
		int elemIndex = bitOffset >> shiftCount;
		for (int row = 0; row < rowCount; row++) {
			int paletteIndex = (dataBuffer.getElem(elemIndex) >> (shiftBase - (bitOffset & bitMask)))
					& pixelMask;
			array[row] = palette[paletteIndex];
			elemIndex += stride;
		}
	}
}
