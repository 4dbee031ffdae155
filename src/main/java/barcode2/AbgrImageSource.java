/*
 * Converts a BufferedImage stored as four bytes per pixel into gray levels 0..255. Each pixel's
 * gray is the average of its second, third and fourth bytes, and its first byte is ignored.
 * getPixel reads one point with a range check, while getRow and getColumn fill whole lines.
 */
package barcode2;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/** Wrapper for a BufferedImage with four bytes per pixel. */
final class AbgrImageSource extends BufferedImageSource {
   private final byte[] pixels;

   AbgrImageSource(BufferedImage image) {
      super(image);        
      pixels = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
   }

   @Override
   public final int getPixel(int x, int y) {
      // Points outside the image read as 255.
      if (0 <= x && 0 <= y && x < width && y < height) {
         int ndx = offset + (y * stride) + (x * 4) + 1;
         // Java bytes are signed, so adding 256 to a negative value maps it to 0..255; byte -1
         // becomes 255.
         int r = pixels[ndx];
         if (r < 0)
            r += 256;
         int g = pixels[ndx + 1];
         if (g < 0)
            g += 256;
         int b = pixels[ndx + 2];
         if (b < 0)
            b += 256;

         // Example: bytes 255, 0, 0 give 85.
         return (r + g + b) / 3;
      }
      else
         return 255;
   }

   @Override
   public void getRow(int row, int[] result) {
      int w = getWidth();
      int ndx = offset + (row * stride);
      for (int i = 0; i < w; i++) {
         // Skips the pixel's first byte; the three ndx++ reads then leave ndx at the next pixel.
         ++ndx;
         int r = pixels[ndx++];
         if (r < 0)
            r += 256;
         int g = pixels[ndx++];
         if (g < 0)
            g += 256;
         int b = pixels[ndx++];
         if (b < 0)
            b += 256;
         
         result[i] = (r + g + b) / 3;
      }
   }

   @Override
   public void getColumn(int col, int[] result) {
      int h = getHeight();
      // +1 skips the first byte of the pixel, and adding stride moves down one row in the same
      // column.
      int index = offset + (col * 4) + 1;
      for (int i = 0; i < h; i++) {
         int r = pixels[index];
         if (r < 0)
            r += 256;
         int g = pixels[index + 1];
         if (g < 0)
            g += 256;
         int b = pixels[index + 2];
         if (b < 0)
            b += 256;

         result[i] = (r + g + b) / 3;
         index += stride;
      }
   }
}
