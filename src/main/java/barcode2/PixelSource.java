/*
 * Declares pixel access to an image by point, by row and by column.
 */
package barcode2;

public interface PixelSource
{
	int getWidth();
	
	int getHeight();
	
	int getPixel(int x,int y);
	
	void getColumn(int x,int buffer[]);
	
	void getRow(int y,int buffer[]);
}
