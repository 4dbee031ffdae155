package barcode2;

class CachedCellReader extends DecodeState implements Scanner{
   private int lastX=-Integer.MAX_VALUE, lastY=-Integer.MAX_VALUE, lastResult=255;//Init to impossible values.
   
   CachedCellReader(PixelSource grid, int threshold, ImageHistogram histogram){
      super(grid, threshold, histogram);
   }
   
   //Caches the next pixel so that it is not read twice.
   public int readCell(int xIndex, int yIndex){
      // Reuses the prefetched value when the same pixel is requested again.
      int result=xIndex==lastX && yIndex==lastY?lastResult:grid.getPixel(xIndex, yIndex);
      // The next pixel is prefetched only after a pixel at or above threshold, and never from the
      // last column.
      if(result>=threshold && xIndex<grid.getWidth()-1){
         lastResult=grid.getPixel(lastX=xIndex+1, lastY=yIndex);//Next-pixel prefetch.
      }
      // The histogram counts the raw pixel value before thresholding.
      if(histogram!=null) histogram.histogram[result]++;
      return result<threshold?0:1;
   }
}
