package barcode2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

/**
 * Finds five-element windows whose centre element is the widest, builds finder patterns from them,
 * and tries every ordered triple as a match task.
 */
class ParallelDecodeRunner extends SegmentBuilder{
   private static final boolean VERBOSE=false;
   private static final int MAX_DEPTH=1;
   private int width, height;
   private int[] window=new int[9], counts=new int[4];
   
   ParallelDecodeRunner(int width, int height, int passLimit, DebugOverlay overlay){
      super(overlay, 0);
      this.width=width;
      this.height=height;
   }
   
   @Override
   int getSymbology(){
      return BarCode.QR;
   }
   
   //Not used for QR finder patterns.
   @Override
   boolean allowsWholeReadingVote(){ return true; }
   @Override
   double getStartEdgeGap(){ return 0; }
   @Override
   double getEndEdgeGap(){ return 0; }
   @Override
   int symbolCount(int runCount){ return -1; }//n/a
   @Override
   boolean tryLink(int runCount, int[] runs, EdgeSegment left, EdgeSegment right, ArrayList rowSums, HashMap rowCounts){ return false; }//n/a
   @Override
   protected boolean isStrictMode(){ return true; }
   @Override
   String decodeText(String reading){ return ""; }//n/a
   
   @Override
   final int scanLine(int x, int y, int runCount, int[] runs, int angle, int threshold, int threadIndex){
      // The window starts at index 1, or at 3 when runs[0] is zero, and windowSum holds the sum of
      // its five widths.
      int offset=runs[0]==0?3:1, windowSum=runs[offset];//Sum of five widths.
      for(int i=1; i<5; i++) windowSum+=runs[offset+i];
      int minSum=Integer.MAX_VALUE;
      while(offset+5<=runCount){
         // A window is tested when it sits at either end of the line or when either neighbour is
         // at least 2/7 of the window sum.
         if(offset==1 || runs[offset-1]>=windowSum*2/7
            || offset+5==runCount-1 || runs[offset+5]>=windowSum*2/7){//Density guards.
            int code=matchWindow(runs, offset, 5, 7);
            if(code==1){
               // The start-edge flag is true only for angle 90.
               obtainRegion(x, y, runs, offset, 5, angle, code, angle==90, threshold, threadIndex);
               if(windowSum<minSum) minSum=windowSum;
            }
         }
         windowSum-=runs[offset]+runs[offset+1];//Lazy update.
         // The window steps by two to keep position parity, and the sum is updated incrementally.
         offset+=2;//Dual step.
         windowSum+=runs[offset+3]+runs[offset+4];//Lazy update.
      }
      return minSum;
   }
   
   private final int matchWindow(int[] runs, int start, int count, int modules){
      int sum=0;
      for(int i=0; i<5; i++){
         window[i]=runs[start+i];
         sum+=runs[start+i];
      }
      int max=0;//Index of the widest element.
      for(int i=0; i<4; i++) 
         for(int j=1; j<9; j++){
            if(window[j]>window[max]){
               max=j;
            }
         }
      if(max!=2) return -1;//The center element must be the widest.
      // Example: sum 35 gives unit 10. The centre must be 10 to 20, and the other four must each
      // be between 2 (35/14) and 10.
      int unit=sum*2/7;
      if(window[2]<unit || window[2]>unit*2 ||
            window[0]>unit || window[1]>unit || window[3]>unit || window[4]>unit) return -1;
      if(window[0]<sum/14 || window[1]<sum/14 || window[3]<sum/14 || window[4]<sum/14) return -1;//Too thin.
      return 1;//Success.
   }
   
   void decodeCandidates(BarcodeReader reader, PixelSource grid, PixelSource binarMap, int initialThreshold, boolean strict, ArrayList results, ImageHistogram histogram, String regex, int threads, ExecutorService executor){
      FinderPatternFinder finder=new FinderPatternFinder(BarCode.QR, width, height, binarMap, strict, initialThreshold, histogram, threads, executor, host);
      int threshold=finder.getThreshold();
      ArrayList patternList=new ArrayList();
      Iterator it=finder.candidateIterator();
      while(it.hasNext()){
         RegionOfInterest candidate=(RegionOfInterest)it.next();
         PointD center=candidate.getCenter();
         boolean inside=false;//Set if the center lies inside an already found code.
         Iterator it2=results.iterator();
         while(it2.hasNext()){
            BarCode code=(BarCode)it2.next();
            // A candidate whose centre lies inside an already decoded code polygon is skipped.
            if(code.getPolygon().containsPoint(center)) inside=true;
         }
         if(!inside && finder.isValidCenter((int)center.x, (int)center.y, candidate, binarMap)){
            patternList.add(new FinderPattern(candidate, host));
         }
      }
      
      ArrayList taskList=new ArrayList();
      int len=patternList.size();
      // At least three patterns are needed. Every ordered triple becomes a task, so 4 patterns
      // give 24 tasks.
      if(len>=3)
         for(int i=0; i<len; i++){
            FinderPattern pi=(FinderPattern)patternList.get(i);
            for(int j=0; j<len; j++){
               if(i==j) continue;
               FinderPattern pj=(FinderPattern)patternList.get(j);
               // Pair filtering applies only above 64 candidates, to limit the cubic task count.
               if(len>64 && !pi.isSafeCandidate(pj, patternList)) continue;//Pairs are only filtered when there are many candidates.
               for(int k=0; k<len; k++){
                  if(i==k || j==k) continue;
                  FinderPattern pk=(FinderPattern)patternList.get(k);
                  taskList.add(new MatchTask(this, reader, grid, binarMap, threshold, pi, pj, pk, regex, results, host));
               }
            }
         }
      // Tasks run on the executor only when the thread count is nonzero and an executor is given.
      // Interruption restores the interrupt status; task exceptions are swallowed.
      if(threads!=0 && executor!=null){
         try{
            executor.invokeAll(taskList);
         }catch(InterruptedException e1){
            Thread.currentThread().interrupt();
         }
      }else{
         Iterator it3=taskList.iterator();
         while(it3.hasNext()){
            MatchTask task=(MatchTask)it3.next();
            try{
               task.call();//Sequential.
            }catch(Exception e){
            }
         }
      }
   }
}
