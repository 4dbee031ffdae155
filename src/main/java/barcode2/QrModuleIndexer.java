package barcode2;

//Maps QR module coordinates to data bit indices; the symbol of a given version is 17+4*version modules per edge.
class QrModuleIndexer{
   private int version, size;//size: modules per edge.
   
   QrModuleIndexer(int version){
      this.version=version;
      size=17+4*version;
   }
   
   //Returns the bit index of the module at (x, y), or -1 where no data bit is mapped.
   int moduleAt(int x, int y){
      // Rightmost two columns. The top nine rows and the bottom two rows carry no data here.
      if(x>=size-2){
         if(y<9) return -1;
         if(y>=size-2) return -1;
         // Bit index is byte*8 plus the column offset plus yShift. Example: version 1 gives 21
         // modules per edge.
         int xShift=x-(size-2), yShift=(y-1)%4*2;//0/2/4/6.
         if(y>=size-4) return xShift+yShift+8;
         if(y>=size-8) return xShift+yShift+16;
         int id=(size-y-1)/4;
         if(id%2==0){//Even block.
            // An even block maps only when version equals id-1; otherwise -1 is returned.
            if(version==id-1) return xShift+yShift+(id/2+2<<3);
         }else return xShift+yShift+(id/2+2<<3);
         return -1;
      }else if(x>=size-4){
         if(y<9) return -1;
         int xShift=x-(size-4), yShift=(y-1)%4*2;
         int id=(version-1)/2+2+1;
         return xShift+yShift+(id+(size-y-1)/4+1<<3);
      }else if(x>=size-8){
         if(y<9) return -1;
         int xShift=x-(size-8), yShift=(y%2==0?4:0);
         int id=(version-1)/2+2+1+(version+2);
         return xShift+yShift+(id+(size-y-1)/2+1<<3);
      }else if(x>=9){//Main block.
         // Row 6 never carries data in these columns.
         if(y==6) return -1;
         int xShift=(x-9)%4;
         if(y<6) xShift+=y%2==0?0:4;
         else xShift+=y%2==0?4:0;
         int id=(version-1)/2+2+1+(version+2)+(2*version+4);
         int byteID=version-1-(x-9)/4;
         int subID=id+(byteID/2)*(15+4*version)+(byteID%2)*(7+2*version);
         subID+=(size-y-(y<6?2:1))/2+1;
         if(x>12 && byteID%2==0){
            if(y>=size-2) return -1;
            subID--;
         }
         return xShift+(subID<<3);
      }else if(x>=7){
         if(y<9) return -1;
         if(y>=size-8) return -1;
         int xShift=(x+1)%2, yShift=(y-1)%4*2;//0/2/4/6
         int id=(version-1)/2+2+1+(version+2)+(2*version+4);
         int subID=id+(version/2)*(15+4*version)+version%2*(7+2*version+1);
         subID+=1+(size-y-9)/4;
         return xShift+yShift+(subID<<3);
      }else if(x==6) return -1;
      else{
         if(y<9) return -1;
         if(y>=size-8) return -1;
         int xShift=x%2, yShift=(y-1)%4*2;//0/2/4/6
         int id=(version-1)/2+2+1+(version+2)+(2*version+4);
         int subID=id+(version/2)*(15+4*version)+version%2*(7+2*version+1);
         subID+=version*((5-x)/2)+version;
         return xShift+yShift+(subID+1+(size-y-9)/4<<3);
      }
   }
}
