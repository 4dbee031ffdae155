/*
 * Turns an image whose raster holds three bytes per pixel into grey levels. Each read takes the
 * three channel bytes at offset + y*stride + 3*x and returns their integer mean, 0 to 255, whether
 * it reads one pixel, a row or a column.
 */
package barcode2;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

final class ByteImageSource extends BufferedImageSource	{
	private final byte[/* w * h * bpp */] data;

	ByteImageSource(final BufferedImage image)	{
		super(image);
		this.data = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
	}

	@Override
	public final int getPixel(int x, int y)	{
		// Points off the image read as 255, the brightest level, so samples past an edge look like
		// background.
		if (x < 0 || y < 0 || x >= this.width || y >= this.height) return 255;
		int idx = this.offset + y*this.stride + 3*x, red, green, blue;
		// Bytes are signed, so a stored 200 reads as -56 and adding 256 restores it.
		red = this.data[idx++]; red = red < 0 ? red + 256 : red;
		green = this.data[idx++]; green = green < 0 ? green + 256 : green;
		blue = this.data[idx++]; blue = blue < 0 ? blue + 256 : blue;

		return (red + green + blue)/3;
	}

	@Override
	public void getRow(final int y, final int[/* width */] buf)	{
		final int width = this.getWidth();
		int ptr = this.offset + y*this.stride;
		int red, green, blue;
		for (int x=0; x < width; x++)	{
			red = this.data[ptr++]; red = red < 0 ? red + 256 : red;
			green = this.data[ptr++]; green = green < 0 ? green + 256 : green;
			blue = this.data[ptr++]; blue = blue < 0 ? blue + 256 : blue;

			buf[x] = (red + green + blue)/3;
		}
	}

	@Override
	public void getColumn(final int x, final int[/* height */] buf)	{
		final int height = this.getHeight();
		int ptr = this.offset + x*3;
		int red, green, blue;
		for (int y=0; y < height; y++)	{
			red = this.data[ptr]; red = red < 0 ? red + 256 : red;
			green = this.data[ptr+1]; green = green < 0 ? green + 256 : green;
			blue = this.data[ptr+2]; blue = blue < 0 ? blue + 256 : blue;

			buf[y] = (red + green + blue)/3;
			ptr += this.stride;
		}
	}
}
