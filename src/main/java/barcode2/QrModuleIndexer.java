package barcode2;

//Maps QR and Micro QR module coordinates to data bit indices in placement order (ISO/IEC 18004 7.7.3):
//two-module columns from the right edge, upwards then downwards, skipping the function patterns.
class QrModuleIndexer{
   private int size, count;//size: modules per edge; count: data modules.
   private int[] index;//bit index + 1 per module, -1 for function modules.
   
   QrModuleIndexer(int version, boolean micro){
      size=micro?9+2*version:17+4*version;
      index=new int[size*size];
      int[] c=micro?new int[0]:AlignmentPatterns.coordinates(version);
      for(int y=0; y<size; y++)
         for(int x=0; x<size; x++){
            boolean f;
            if(micro) f=x==0 || y==0 || x<9 && y<9;//Timing, finder, separator, format.
            else{
               f=x==6 || y==6 || x<9 && y<9 || x>=size-8 && y<9 || x<9 && y>=size-8;
               if(version>=7) f|=x<6 && y>=size-11 && y<size-8 || y<6 && x>=size-11 && x<size-8;
               for(int i=0; i<c.length; i++)
                  for(int j=0; j<c.length; j++)
                     if((i>0 && i<c.length-1 || j>0 && j<c.length-1 || i>0 && j>0)//Not where a finder sits.
                           && Math.abs(x-c[i])<=2 && Math.abs(y-c[j])<=2) f=true;
            }
            if(f) index[y*size+x]=-1;
         }
      boolean up=true;
      for(int right=size-1; right>0; right-=2, up=!up){
         if(!micro && right==6) right=5;//The vertical timing column is passed over.
         for(int i=0; i<size; i++)
            for(int dx=0; dx<2; dx++){
               int p=(up?size-1-i:i)*size+right-dx;
               if(index[p]==0) index[p]=++count;
            }
      }
   }
   
   //Returns the bit index of the module at (x, y), or -1 where no data bit is mapped.
   int moduleAt(int x, int y){
      int i=index[y*size+x];
      return i>0?i-1:-1;
   }
   
   //Number of data modules (codeword bits and remainder bits).
   int capacity(){
      return count;
   }
}
