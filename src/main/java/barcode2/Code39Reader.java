package barcode2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Code 39 reader built on SegmentBuilder: it finds nine-element start and stop windows on scan
 * lines, then links them into groups of nine elements, each followed by one gap.
 */
class Code39Reader extends SegmentBuilder{
   private static final boolean ENABLED=false;
   private static final int GROUP_SIZE=10;
   private static final int STAR_INDEX=39;
   /**
    * Each entry is nine narrow (1) or wide (2) element widths written as decimal digits. The array
    * index is the code value, and index 39 is the star.
    */
   private static final int[] PATTERNS={111221211, 211211112, 112211112, 212211111,
                                           111221112, 211221111, 112221111, 111211212,
                                           211211211, 112211211, 211112112, 112112112,
                                           212112111, 111122112, 211122111, 112122111,
                                           111112212, 211112211, 112112211, 111122211,
                                           211111122, 112111122, 212111121, 111121122,
                                           211121121, 112121121, 111111222, 211111221,
                                           112111221, 111121221, 221111112, 122111112,
                                           222111111, 121121112, 221121111, 122121111,
                                           121111212, 221111211, 122111211, 121121211,  
                                           121212111, 121211121, 121112121, 111212121};
   private static HashMap codeMap=null;
   private boolean hasChecksum, noGuard, noGuardFfnx;
   private int quietZoneMode;//Scales the guard on neighbouring bars in scanLine().
   
   static{
      // Reverse lookup from a digit pattern to its index, used by decodeNine. Each pattern appears
      // once, so every lookup gives a single index.
      codeMap=new HashMap();
      for(int k=0; k<PATTERNS.length; k++) codeMap.put(new Integer(PATTERNS[k]), new Integer(k));
   }
   
   Code39Reader(DebugOverlay overlay, int threadCount, boolean hasChecksum, boolean noGuard, boolean noGuardFfnx, int quietZoneMode, boolean strict){
      super(overlay, threadCount, strict);
      this.hasChecksum=hasChecksum; this.noGuard=noGuard; this.noGuardFfnx=noGuardFfnx; this.quietZoneMode=quietZoneMode;
   }
   
   @Override
   int getSymbology(){
      return BarCode.CODE39;
   }
   
   @Override
   int symbolCount(int runCount){
      // Example: with noGuard off, 29 runs pass (29>20 and 29%10==9) and give 3 groups. 19 runs
      // only pass when reading without guards, giving 2 groups.
      int minLen=noGuard?GROUP_SIZE:2*GROUP_SIZE;
      return runCount>minLen && runCount%GROUP_SIZE==GROUP_SIZE-1?runCount/GROUP_SIZE+1:-1;//Groups of 9 bars, each followed by a gap.
   }
   
   @Override
   boolean allowsWholeReadingVote(){
      return hasChecksum;
   }
   
   @Override
   double getStartEdgeGap(){
      return 0;
   }
   
   @Override
   double getEndEdgeGap(){
      return 0;
   }
   
   @Override
   final int scanLine(int x, int y, int length, int[] buffer, int direction, int threshold, int threadIndex){
      // The window starts at index 1, or at 3 when buffer[0] is zero. windowWidth holds the running
      // sum of the nine widths in the current window.
      int offset=buffer[0]==0?3:1, windowWidth=buffer[offset];//Sum of nine widths.
      for(int i=1; i<9; i++) windowWidth+=buffer[offset+i];
      int minWidth=Integer.MAX_VALUE, quietDivisor=4*quietZoneMode, seg[]=new int[9];
      while(offset+9<=length){
         if((offset==1 || buffer[offset-1]>windowWidth/quietDivisor//Upper: guards leading bar for alignment.
            ) && buffer[offset+9]<windowWidth/2){//Lower: guards trailing thin bar against next block.
            int code=decodeNine(buffer, offset, true, seg);
            // Only a star is accepted here. Without guards, a code from 0 to 38 (noGuardFfnx) or 0
            // to 43 is also accepted.
            if(code==STAR_INDEX || noGuard && code>=0 && code<=(noGuardFfnx?38:43)){
               obtainRegion(x, y, buffer, offset, 9, direction, code, true, threshold, threadIndex);
               if(windowWidth<minWidth) minWidth=windowWidth;
            }
         }else if(buffer[offset-1]<windowWidth/2
              && (offset+9==length-1 || buffer[offset+9]>windowWidth/quietDivisor//Guard: avoid excessive matching.
                  )){
            int code=decodeNine(buffer, offset, true, seg);
            if(code==STAR_INDEX || noGuard && code>=0 && code<=(noGuardFfnx?38:43)){
               obtainRegion(x, y, buffer, offset, 9, direction, code, false, threshold, threadIndex);
               if(windowWidth<minWidth) minWidth=windowWidth;
            }
         }
         // The window steps by two so its first element keeps the same position parity. The sum
         // drops the two leaving widths and adds the two entering widths.
         windowWidth-=buffer[offset]+buffer[offset+1];//Lazy update.
         offset+=2;//Dual step.
         windowWidth+=buffer[offset+7]+buffer[offset+8];//Lazy update.
      }
      return minWidth;
   }
   
   @Override
   boolean tryLink(int runCount, int[] runs, EdgeSegment leftEdge, EdgeSegment rightEdge, ArrayList rowSums, HashMap rowCounts){
      // groups must be a valid group count from symbolCount, because avgWidth divides by it.
      int i=0, k=0, groups=symbolCount(runCount), sum=0;
      for(i=0; i<runCount; i++) sum+=runs[i];
      int avgWidth=sum/groups;
      for(i=0; i<groups; i++){//Check uniformity.
         sum=0;
         int j=0;
         for(j=0; j<9; j++) sum+=runs[i*GROUP_SIZE+j];
         // The last group has no trailing gap, so half of the gap before it is added in place of
         // one.
         int groupWidth=i<groups-1?sum+runs[i*GROUP_SIZE+j]/2:sum+runs[i*GROUP_SIZE-1]/2;//Mid point.
         // Every group's width must stay within 20% of the average. Example: avg 100 allows 80 to
         // 120.
         if(Math.abs(groupWidth-avgWidth)>avgWidth/5) return false;
      }
      
      int[] seg=new int[9];
      ArrayList list=new ArrayList();
      boolean afterStart=false;
      k=0;
      while(true){
         if(afterStart){
            if(runCount-k>9){//Middle groups.
               int val=decodeNine(runs, k, false, seg);
               // 65535 (a pattern not in the table) is still accepted in the middle groups.
               if(val>=0 && val<=43 || val==65535){
                  k+=GROUP_SIZE;
                  afterStart=true;
                  list.add(new Integer(val));
               }else return false;
            }else{//Right-end group.
               int val=decodeNine(runs, k, true, seg);
               if(val==STAR_INDEX || noGuard){//Star is required at the end unless reading without guards.
                  list.add(new Integer(val));
                  // The last group must end exactly at the final segment; a leftover segment
                  // rejects the chain.
                  if(k==runCount-9){//Exact fit.
                     getOrCreateSeq(list, -1, -1, leftEdge, rightEdge);
                  }else return false;//Mismatch by a segment.
                  break;
               }else return false;
            }
         }else{//Left end.
            int val=decodeNine(runs, 0, true, seg);//First element is STAR unless reading without guards.
            k+=GROUP_SIZE;
            afterStart=true;
            if(val==STAR_INDEX || noGuard) list.add(new Integer(val));
            else return false;
         }
      }
      return true;
   }
   
   private boolean checksumValid(String msg){
      int checksum=0;
      // Sums the values between the leading star and the check character, so the first character
      // and the last two are skipped.
      for(int i=1; i<msg.length()-2; i++){//Ignore head and tail: (*).
         int chr=msg.charAt(i);
         // Values above 39 are shifted down by one so the star index is skipped; the result is
         // compared modulo 43.
         if(chr>39) chr--;//Adjustment: exclude star (*) index.
         checksum+=chr;
      }
      int tail=msg.charAt(msg.length()-2);
      if(tail>39) tail--;//Adjustment: exclude star (*) index.
      return checksum%43==tail;
   }
   
   private final int decodeNine(int[] segs, int k, boolean tail, int[] seg){
      int sum=0, minWidth=Integer.MAX_VALUE, maxWidth=-Integer.MAX_VALUE;
      for(int i=0; i<9; i++){
         seg[i]=segs[k+i];
         sum+=segs[k+i];
         if(seg[i]<minWidth) minWidth=seg[i];
         if(seg[i]>maxWidth) maxWidth=seg[i];
      }
      // Rejects the window if the widest element exceeds 4/9 of the sum or the narrowest is below
      // sum/36. Example: sum 90 fails if max>40 or min<2.
      if(maxWidth>4*sum/9/*Thick bar limit.*/ || minWidth<sum/9/4/*Thin bar limit.*/) return -1;
      
      int narrowestOdd=Integer.MAX_VALUE, narrowestOddIndex=-1;//Find the narrowest odd element.
      for(int i=1; i<9; i+=2) if(seg[i]<narrowestOdd){
         narrowestOdd=seg[i];
         narrowestOddIndex=i;
      }
      // Stops at an odd position, other than the narrowest one, that has some even element at
      // least as wide as it.
      int i=1;//Look for another odd element not wider than some even element.
      for(; i<9; i+=2){
         if(i==narrowestOddIndex) continue;
         int j;
         for(j=0; j<9 && seg[j]<seg[i]; j+=2){}
         if(j<9) break;
      }
      // This branch chooses one wide odd element and two wide even elements. The else branch keeps
      // every even element narrow and makes every odd element wide except the narrowest.
      if(i<9){
         int max=-Integer.MAX_VALUE;//Widest odd element.
         int maxIndex=-1, uniqueMax=0;
         for(int j=1; j<9; j+=2){
            if(seg[j]>max){
               max=seg[j];
               maxIndex=j;
               uniqueMax=1;
            }else if(seg[j]==max) uniqueMax=0;
         }
         // A tie for widest odd element rejects the window, unless in tail mode the first maximum
         // is at index 1.
         if(uniqueMax==0/*no clear max*/
            && (!tail || tail && maxIndex!=1)
            ) return -1;
         max=-Integer.MAX_VALUE;//Widest even element.
         int maxIndex2=-1;
         for(int j=0; j<9; j+=2){
            if(seg[j]>max){
               max=seg[j];
               maxIndex2=j;
            }
         }
         seg[maxIndex2]=-Integer.MAX_VALUE;//Exclude it from the next pass.
         int secondMax=-Integer.MAX_VALUE, secondMaxIndex=-1, uniqueSecond=0;//Second widest even element.
         for(int j=0; j<9; j+=2){
            if(seg[j]>secondMax){
               secondMax=seg[j];
               secondMaxIndex=j;
               uniqueSecond=1;
            }else if(seg[j]==secondMax) uniqueSecond=0;
         }
         if(uniqueSecond==0) return -1;
         // Resets all nine to narrow before marking the three chosen wide ones.
         seg[0]=seg[1]=seg[2]=seg[3]=seg[4]=seg[5]=seg[6]=seg[7]=seg[8]=1;
         seg[maxIndex]=seg[maxIndex2]=seg[secondMaxIndex]=2;//Three wide elements.
      }else{
         for(int j=0; j<9; j+=2) seg[j]=1;
         for(int j=1; j<9; j+=2){
            if(j==narrowestOddIndex) seg[j]=1;
            else if(seg[j]==narrowestOdd) return -1;//Equal thins in one block.
            else seg[j]=2;
         }
      }
      int pattern=0;//Nine-digit pattern of narrow (1) and wide (2) elements.
      // Example: digits 1,1,1,2,2,1,2,1,1 give 111221211, which maps to index 0.
      for(int j=0; j<9; j++) pattern=pattern*10+seg[j];
      Object entry=codeMap.get(new Integer(pattern));
      if(entry==null) return 65535;//Unknown pattern.
      return ((Integer)entry).intValue();//Index 0~43.
   }
   
   @Override
   String decodeText(String msg){
      // The checksum is verified only when a checksum is expected and guards are read.
      if(hasChecksum && !noGuard && !checksumValid(msg)) return null;//No checksum check without guards.
      StringBuffer sb=new StringBuffer();
      int tail=hasChecksum?2:1;//Trailing star, plus the checksum if present.
      if(noGuard) tail=0;
      for(int i=0; i<msg.length()-tail; i++){
         char chr=msg.charAt(i);
         // Values 0 to 9 become digits and 10 to 35 become A to Z. Value 39 (star) and unmapped
         // values append nothing.
         if(chr<0xA) sb.append((char)('0'+chr));
         else if(chr<0x24) sb.append((char)('A'+chr-0xA));//A-Z
         else if(chr==0x24) sb.append('-');
         else if(chr==0x25) sb.append('.');
         else if(chr==0x26) sb.append(' ');
         else if(chr==0x28) sb.append('$');
         else if(chr==0x29) sb.append('/');
         else if(chr==0x2A) sb.append('+');
         else if(chr==0x2B) sb.append('%');
      }
      return new String(sb);
   }
}
