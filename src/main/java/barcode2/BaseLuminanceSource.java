package barcode2;

import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

/* An abstract class that serves as the base class for a number of
 * pixel data source classes that understand how to extract and
 * compute luminance information from pixel source data.
 */

abstract class BaseLuminanceSource implements PixelSource {
    
    // BufferedImage information pulled from image during construction.
    
    protected Raster raster;
    protected ColorModel colorModel;
    
    // Image size pulled from image during construction.
    
    protected final int width;
    protected final int height;
    
    // Offset of data in the image during construction.
    
    protected final int sampleOffsetX;
    protected final int sampleOffsetY;
    
    /**
     * The size, color model, raster copy and sample translation are captured once at construction.
     */
    BaseLuminanceSource(RenderedImage renderedImage) {
        colorModel = renderedImage.getColorModel();
        raster = renderedImage.getData();
        width = renderedImage.getWidth();
        height = renderedImage.getHeight();
        sampleOffsetX = raster.getSampleModelTranslateX();
        sampleOffsetY = raster.getSampleModelTranslateY();
    }
    
    /**
     * Subclasses return a 0..255 luminance for the pixel at (x, y).
     */
    abstract public int getPixel(int x, int y);
    
    public int getWidth() {
        return this.width;
    }
    
    public int getHeight() {
        return this.height;
    }
    
    /**
     * Fills array[0..width-1], so the array must be at least width long.
     */
    public void getRow(int y, int array[]) {
        for (int i = 0; i < this.width; i++)
            array[i] = this.getPixel(i, y);
    }
    
    public void getColumn(int x, int array[]) {
        int height = this.getHeight();
        for (int j = 0; j < height; j++)
            array[j] = getPixel(x, j);
    }
}
