package barcode2;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/* This class provides a luminance source that is based on a BufferedImage
 * with packed int RGB pixel data.
 */

final class IntRgbLuminanceSource extends BufferedImageSource {
    
    // Pixel data that is set during construction.
    
    private final int pixels[];
    
    IntRgbLuminanceSource(BufferedImage image) {
        
        super(image);
        
        // Fetch the pixel data directly so that we don't have to have
        // the overhead of a method call to fetch a pixel.
        
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        
    }
    
    @Override
    public final int getPixel(int x, int y) {
        
        // Pixels outside the image read as 255, the brightest value.
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return 255;
        }
        
        // Direct access.
        
        int pixel = pixels[this.offset + y * this.stride + x];
        
        // Compute the average as a "luminance".  (Converted from int to grayscale int.)
        
        return (((pixel & 0xff0000) >> 16) + ((pixel & 0xff00) >> 8) + (pixel & 0xff))
            / 3;
    }
    
    @Override
    /* Get a row by directly addressing the image pixel data.
     */
    public void getRow(int y, int[] array) {
        
        int width = this.getWidth();
        
        // Reads start at this row's offset in the shared pixel array; no bounds check is made, so
        // y must be inside the image.
        int index = this.offset + y * this.stride;
        
        // Direct access.
        
        for (int i = 0; i < width; i++) {
            int pixel = pixels[index++];
            
            // Compute the average as a "luminance".
            
            array[i] = (((pixel & 0xff0000) >> 16) + ((pixel & 0xff00) >> 8) + (pixel & 0xff))
                    / 3;
        }
    }
    
    @Override
    /* Get a column by directly addressing the image pixel data.
     */
    public void getColumn(int x, int[] array) {
        
        int height = this.getHeight();
        
        int index = this.offset + x;
        
        // Direct access.
        
        for (int i = 0; i < height; i++) {
            int pixel = pixels[index];
            
            // Compute the average as a "luminance".
            
            array[i] = (((pixel & 0xff0000) >> 16) + ((pixel & 0xff00) >> 8) + (pixel & 0xff))
                    / 3;
            // Steps down one row per pixel by adding the stride.
            index += this.stride;
        }
    }
}
