/*
 * Turns an image of 16-bit pixels, with 5-bit fields at bits 10, 5 and 0, into grey levels by
 * looking up each field in a table and averaging the three results.
 */
package barcode2;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;

final class ShortImageSource extends BufferedImageSource	{
	private final short[/* w * h */] data;
	private final int[] redLUT, greenLUT, blueLUT;

	ShortImageSource(final BufferedImage image)	{
		super(image);
		this.data = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
		this.redLUT = new int[32]; this.greenLUT = new int[32]; this.blueLUT = new int[32];
		final DirectColorModel dcm = (DirectColorModel)image.getColorModel();
		// Each entry places value i at its field's bit position and asks the colour model for that
		// component, so lookups give the model's 0 to 255 scale.
		for (int i=0; i < 32; i++)	{
			this.blueLUT[i] = dcm.getBlue(i); this.greenLUT[i] = dcm.getGreen(i << 5); this.redLUT[i] = dcm.getRed(i << 10);
		}
	}

	@Override
	public final int getPixel(int x, int y)	{
		if (x < 0 || y < 0 || x >= this.width || y >= this.height) return 255;
		int pixel = this.data[this.offset + y*this.stride + x];
		final int mask = 0x1F;
		// Shifting and then masking with 0x1F keeps only the five field bits, so the sign of the
		// short value has no effect.
		return (this.redLUT[(pixel >> 10) & mask] + this.greenLUT[(pixel >> 5) & mask] + this.blueLUT[pixel & mask])/3;
	}

	@Override
	public void getRow(final int y, final int[/* width */] buf)	{
		final int width = this.getWidth();
		int ptr = this.offset + y*this.stride, pixel, mask = 0x1F;
		for (int x=0; x < width; x++)	{
			pixel = this.data[ptr++];
			buf[x] = (this.redLUT[(pixel >> 10) & mask] + this.greenLUT[(pixel >> 5) & mask] + this.blueLUT[pixel & mask])/3;
		}
	}

	@Override
	public void getColumn(final int x, final int[/* height */] buf)	{
		final int height = this.getHeight();
		int ptr = this.offset + x, pixel, mask = 0x1F;
		for (int y=0; y < height; y++)	{
			pixel = this.data[ptr];
			buf[y] = (this.redLUT[(pixel >> 10) & mask] + this.greenLUT[(pixel >> 5) & mask] + this.blueLUT[pixel & mask])/3;
			ptr += this.stride;
		}
	}
}
