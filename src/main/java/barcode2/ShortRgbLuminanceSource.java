package barcode2;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

/* This class provides a luminance source that is based on a BufferedImage
 * with unsigned short pixel data.
 */

final class ShortRgbLuminanceSource extends BufferedImageSource {
    
    // Pixel data that is set during construction.
    
    private final short pixels[];
    
    ShortRgbLuminanceSource(BufferedImage image) {
        
        super(image);
        
        // Fetch the pixel data directly so that we don't have to have
        // the overhead of a method call to fetch a pixel.
        
        pixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
        
    }
    
    @Override
    public final int getPixel(int x, int y) {
        
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return 255;
        }
        
        // Direct access.
        
        int pixel = pixels[this.offset + y * this.stride + x];
        
        // Java shorts are signed, so negative values are shifted back into 0..65535.
        if (pixel < 0)
            pixel += 65536;
        
        // The high byte of the 16-bit sample serves as a 0..255 luminance.
        return pixel >> 8;
    }
    
    @Override
    /* Get a row by directly addressing the image raster.
     */
    public void getRow(int y, int[] array) {
        
        int width = this.getWidth();
        
        int index = this.offset + y * this.stride;
        
        // Direct pixel access.
        
        for (int i = 0; i < width; i++) {
            int pixel = pixels[index++];
            
            if (pixel < 0)
                pixel += 65536;
            
            // Use the high byte as the "luminance".
            
            array[i] = pixel >> 8;
        }
    }
    
    @Override
    /* Get a column by directly addressing the image raster.
     */
    public void getColumn(int x, int[] array) {
        
        int height = this.getHeight();
        
        int index = this.offset + x;
        
        // Direct pixel access.
        
        for (int i = 0; i < height; i++) {
            int pixel = pixels[index];
            
            if (pixel < 0)
                pixel += 65536;
            
            // Use the high byte as the "luminance".
            
            array[i] = pixel >> 8;
            index += this.stride;
        }
    }
}
