/*
 * Wraps another pixel source and reports each intensity as 255 minus the wrapped value, so dark
 * and light swap while size and access methods stay the same.
 */
package barcode2;

final class InvertedImage implements PixelSource {

    private PixelSource image;
    private int width;
    private int height;
    
    InvertedImage(PixelSource image) {
	this.image = image;
	width = image.getWidth();
	height = image.getHeight();
    }

    public int getWidth() {
	return width;
    }

    public int getHeight() {
	return height;
    }

    public int getPixel(int x, int y) {
	// Out-of-range coordinates return 255 without asking the wrapped source.
	if (x < 0 || y < 0 || x >= width || y >= height) return 255;
	return 255 - image.getPixel(x,y);
    }

    public void getRow(int row, int[] buffer) {

	// The wrapped source fills the buffer first, then the first width entries are inverted in
	// place; the buffer must hold at least width values.
	image.getRow(row,buffer);

        for (int k=0; k < width; k++) {
	    buffer[k] = 255 - buffer[k];
        }
    }

    public void getColumn(int column, int[] buffer) {

	// Same in-place inversion over the first height entries of the column.
	image.getColumn(column,buffer);

        for (int k=0; k < height; k++) {
	    buffer[k] = 255 - buffer[k];
        }
    }
}
