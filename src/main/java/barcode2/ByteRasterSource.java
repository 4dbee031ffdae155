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

	/**
	 * Coordinates outside the image read as 255, so the area beyond the border behaves as white.
	 */
	public final int getPixel(int j, int k)
	{
		if(j<0 || k<0 || j>=width || k>=height) return 255;
		int offset=this.offset+k*stride+j;
		int pixel=pixels[offset];
		// Java bytes are signed; adding 256 maps, for example, -1 to 255, giving 0..255.
		if(pixel<0) pixel += 256;
		return pixel;
	}

	/**
	 * Unlike getPixel, there is no bounds check; the row index must lie inside the image.
	 */
	public void getRow(int row, int a[])
	{
		int width=getWidth();
		int offset=this.offset+row*stride;
		for(int i=0;i<width;i++)
		{
			int pixel=pixels[offset++];
			if(pixel<0) pixel += 256;
			a[i] = pixel;
		}
	}

	/**
	 * Steps one scanline per sample, reading down a single column.
	 */
	public void getColumn(int col, int a[])
	{
		int height=getHeight();
		int offset=this.offset+col;
		for(int i=0;i<height;i++)
		{
			int pixel=pixels[offset];
			if(pixel<0) pixel += 256;
			a[i] = pixel;
			offset+=stride;
		}
	}
}
