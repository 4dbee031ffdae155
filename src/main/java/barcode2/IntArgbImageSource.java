/*
 * Converts a BufferedImage stored as one byte per pixel into gray levels by treating each byte as
 * an index into the image's color model. The gray for all 256 indexes is computed once in the
 * constructor, so getPixel, getRow and getColumn only do a table lookup.
 */
package barcode2;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;

/** Wrapper for a BufferedImage with one byte per pixel, mapped to gray through its color model. */
final class IntArgbImageSource extends BufferedImageSource {
   private final byte[] pixels;
   private final int[] grayLookup;

   IntArgbImageSource(BufferedImage image) {
      super(image);
      pixels = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
      // Entry i is the mean of the color model's red, green and blue for index i; for example, 30,
      // 60 and 90 give 60.
      grayLookup = new int[256];
      ColorModel cm = image.getColorModel();
      for (int ndx = 0; ndx < 256; ndx++)
         grayLookup[ndx] = (cm.getBlue(ndx) + cm.getGreen(ndx) + cm.getRed(ndx))/3;
   }

   @Override
   public final int getPixel(int x, int y) {
      // Points outside the image read as 255.
      if (0 <= x && 0 <= y && x < width && y < height) {
         int ndx = offset + (y * stride) + x; // offset + row + col
         // Bytes are signed, so adding 256 turns -1 into index 255.
         int paletteIndex = pixels[ndx];
         if (paletteIndex < 0)
            paletteIndex += 256;
         return grayLookup[paletteIndex];
      }
      else
         return 255;
   }

   @Override
   public void getRow(int row, int[] result) {
      int w = getWidth();
      // No range check here: row must lie within the image, and result must hold at least width
      // entries.
      int ndx = offset + (row * stride);
      for (int i = 0; i < w; i++) {
         int paletteIndex = pixels[ndx++];
         if (paletteIndex < 0)
            paletteIndex += 256;
         result[i] = grayLookup[paletteIndex];
      }
   }

   @Override
   public void getColumn(int col, int[] result) {
      int h = getHeight();
      // Adding stride keeps the same column on each following row.
      int index = offset + col;
      for (int i = 0; i < h; i++) {
         int paletteIndex = pixels[index];
         if (paletteIndex < 0)
            paletteIndex += 256;
         result[i] = grayLookup[paletteIndex];
         index += stride;
      }
   }
}
