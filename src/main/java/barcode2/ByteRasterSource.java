/*
 * Reads 8-bit samples from a BufferedImage's byte data buffer, indexing it as offset + y*stride +
 * x. getPixel maps any point outside the image to 255. getRow and getColumn copy a full line
 * without bounds checks.
 */
package barcode2;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

final class ByteRasterSource extends BufferedImageSource
{
	private final byte [] pixels;

	ByteRasterSource(BufferedImage image)
	{
		super(image);
		pixels=((DataBufferByte)image.getRaster().getDataBuffer()).getData();
	}

	public final int getPixel(int x, int y)
	{
		if(x<0 || y<0 || x>=width || y>=height) return 255;
		int index=offset+y*stride+x;
		int pixel=pixels[index];
		// Java bytes are signed, so adding 256 maps -1 back to 255 and keeps every sample in
		// 0..255.
		if(pixel<0) pixel += 256;
		return pixel;
	}

	public void getRow(int row, int result[])
	{
		int width=getWidth();
		int index=offset+row*stride;
		// result must hold at least getWidth() entries; row is not range-checked.
		for(int i=0;i<width;i++)
		{
			int pixel=pixels[index++];
			if(pixel<0) pixel += 256;
			result[i] = pixel;
		}
	}

	public void getColumn(int col, int result[])
	{
		int height=getHeight();
		int index=offset+col;
		// Steps down the column by stride, so result needs getHeight() entries.
		for(int i=0;i<height;i++)
		{
			int pixel=pixels[index];
			if(pixel<0) pixel += 256;
			result[i] = pixel;
			index+=stride;
		}
	}
}
