package barcode2;

class CachedCellReader extends DecodeState implements Scanner{
   private int lastIndex=-Integer.MAX_VALUE, lastInput=-Integer.MAX_VALUE, lastResult=255;//Init to impossible values.
   
   CachedCellReader(PixelSource grid, int x, ImageHistogram bounds){
      super(grid, x, bounds);
   }
   
   //Caches the next pixel so that it is not read twice.
   public int readCell(int xIndex, int yIndex){
      // Reuses the prefetched value when the same pixel is requested again.
      int result=xIndex==lastIndex && yIndex==lastInput?lastResult:grid.getPixel(xIndex, yIndex);
      // The next pixel is prefetched only after a pixel at or above threshold, and never from the
      // last column.
      if(result>=rowIndex && xIndex<grid.getWidth()-1){
         lastResult=grid.getPixel(lastIndex=xIndex+1, lastInput=yIndex);//Next-pixel prefetch.
      }
      // The histogram counts the raw pixel value before thresholding.
      if(bounds!=null) bounds.histogram[result]++;
      return result<rowIndex?0:1;
   }
}
